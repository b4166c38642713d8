/*
 * Two-level Spring cache: a local Caffeine cache in front of a Redisson cache held in Redis. Reads
 * try the local level when it is enabled, fall back to Redis, and copy what Redis returns into the
 * local cache. Writes go to both levels. Evict and clear act on Redis and then publish a message
 * on a Redis topic. Every instance subscribes to those topics in its constructor and drops the
 * matching local entries, so other nodes' local copies follow Redis. The usedFirstCache flag
 * decides whether reads and writes touch the local level at all.
 */
package cn.com.dalbelia.pocket.support.redis.multi;

import cn.com.dalbelia.pocket.support.core.component.SpringContextHolder;
import cn.com.dalbelia.pocket.support.core.utils.ObjectConvert;
import cn.com.dalbelia.pocket.support.redis.PocketRedisContant;
import cn.com.dalbelia.pocket.support.redis.RedisService;

import com.github.benmanes.caffeine.cache.stats.CacheStats;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.redisson.api.RTopic;
import org.redisson.spring.cache.RedissonCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.cache.support.AbstractValueAdaptingCache;
import org.springframework.cache.support.NullValue;
import org.springframework.lang.NonNull;

/**
 * 多级缓存
 *
 *
 */
public class MultiCache extends AbstractValueAdaptingCache {
    private static final Logger log = LoggerFactory.getLogger(MultiCache.class);

    /**
     * 缓存名称，或分类
     */
    private final String name;
    /**
     * 是否使用第一级缓存
     */
    private final boolean usedFirstCache;
    /**
     * 第二级缓存
     */
    private final RedissonCache redissonCache;
    /**
     * 第一级缓存
     */
    private final CaffeineCache caffeineCache;
    /**
     * Looked up from the Spring context in the constructor, so the context must already hold a
     * RedisService when a cache is built.
     */
    private final RedisService redisService;

    public MultiCache(String name, RedissonCache redissonCache, CaffeineCache caffeineCache, boolean allowNullValues, boolean usedFirstCache) {
        super(allowNullValues);
        this.name = name;
        this.usedFirstCache = usedFirstCache;
        this.redissonCache = redissonCache;
        this.caffeineCache = caffeineCache;

        redisService = SpringContextHolder.getBean(RedisService.class);
        RTopic clearTopic = redisService.topic(PocketRedisContant.ChannelTopicEnum.CLEAR_TOPIC.getChannelTopicName());
        // A clear message empties this instance's whole local cache; the message body is not read.
        clearTopic.addListenerAsync(Map.class, (channel, msg) -> {
            caffeineCache.clear();
            log.debug("Clear first-level cache {} data", name);
        });
        RTopic deleteTopic = redisService.topic(PocketRedisContant.ChannelTopicEnum.DELETE_TOPIC.getChannelTopicName());
        deleteTopic.addListenerAsync(Map.class, (channel, msg) -> {
            // A delete message carries the key under "key"; a message without one is ignored.
            Object key = msg.get("key");
            if (Objects.nonNull(key)) {
                caffeineCache.evict(key);
                log.debug("Delete first-level cache {} data,key:{}", name, key.toString());
            }
        });
    }


    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Object getNativeCache() {
        // Returns the two-level wrapper itself rather than either underlying store.
        return this;
    }

    public CacheStats getStat() {
        // Counts only what the Caffeine builder records; the manager's default builder enables
        // recordStats.
        return caffeineCache.getNativeCache().stats();
    }

    public RedissonCache getSecondaryCache() {
        return this.redissonCache;
    }

    public CaffeineCache getFirstCache() {
        return this.caffeineCache;
    }

    @Override
    public ValueWrapper get(@NonNull Object key) {
        ValueWrapper valueWrapper = null;
        if (usedFirstCache) {
            valueWrapper = caffeineCache.get(key);
            log.trace("Query first-level cache key:{}, return value :{}", key, ObjectConvert.toJSONString(valueWrapper));
        }
        // On a local miss, the Redis result is read and then copied into the Caffeine cache, so
        // the next read can be served locally.
        if (valueWrapper == null) {
            valueWrapper = redissonCache.get(key);
            caffeineCache.put(key, valueWrapper == null ? null : valueWrapper.get());
            log.trace("Query second-level cache key:{}, return value :{}", key, ObjectConvert.toJSONString(valueWrapper));
        }
        return valueWrapper;
    }


    @Override
    public <T> T get(@NonNull Object key, Class<T> type) {
        T value = null;
        if (usedFirstCache) {
            value = caffeineCache.get(key, type);
            log.trace("Query first-level cache key:{}, return value :{}", key, ObjectConvert.toJSONString(value));
        }
        if (value == null) {
            value = redissonCache.get(key, type);
            caffeineCache.put(key, value);
            log.trace("Query second-level cache key:{}, return value :{}", key, ObjectConvert.toJSONString(value));
        }
        return value;
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public <T> T get(@NonNull Object key, @NonNull Callable<T> valueLoader) {
        // Caffeine's get with a mapping function runs the loader once per key while concurrent
        // callers for that key wait for its result. The loader reads Redis, which runs valueLoader
        // only on a Redis miss.
        if (usedFirstCache) {
            Object value = caffeineCache.getNativeCache().get(key, k -> getForSecondaryCache(k, valueLoader));
            // A stored null arrives as the NullValue marker and is turned back into null for the
            // caller.
            if (value instanceof NullValue) {
                return null;
            }
            return (T) value;
        } else {
            Object value = getForSecondaryCache(key, valueLoader);
            if (value instanceof NullValue) {
                return null;
            }
            return (T) value;
        }
    }

    @Override
    public void put(@NonNull Object key, Object value) {
        if (usedFirstCache) {
            // Only this node's local copy is written; no message is published, so other nodes keep
            // their local entries until they expire or are evicted.
            caffeineCache.put(key, value);
        }
        redissonCache.put(key, value);
    }


    @Override
    public ValueWrapper putIfAbsent(@NonNull Object key, Object value) {
        if (usedFirstCache) {
            caffeineCache.putIfAbsent(key, value);
        }
        // The result comes from Redis; whatever the local putIfAbsent finds is not returned.
        return redissonCache.putIfAbsent(key, value);
    }

    @Override
    public void evict(@NonNull Object key) {
        // Redis is updated first, so a node that drops its local entry on the message and reads
        // again gets the new state. The message is published asynchronously, so local copies on
        // any node can serve the old value briefly.
        redissonCache.evict(key);
        if (usedFirstCache) {
            Map<String, Object> message = new HashMap<>(2);
            message.put("cacheName", this.name);
            message.put("key", key);
            RTopic topic = redisService.topic(PocketRedisContant.ChannelTopicEnum.DELETE_TOPIC.getChannelTopicName());
            topic.publishAsync(message);
        }
    }

    @Override
    public void clear() {
        // Same order as evict: Redis is cleared first, then the clear message goes out with only
        // the cache name.
        redissonCache.clear();
        if (usedFirstCache) {
            Map<String, Object> message = new HashMap<>(1);
            message.put("cacheName", this.name);
            RTopic topic = redisService.topic(PocketRedisContant.ChannelTopicEnum.CLEAR_TOPIC.getChannelTopicName());
            topic.publishAsync(message);
        }
    }

    @Override
    protected Object lookup(@NonNull Object key) {
        // Checks the local level, then Redis, but unlike get copies nothing into the local cache.
        Object value = null;
        if (usedFirstCache) {
            value = caffeineCache.get(key);
            log.trace("Query first-level cache key:{}, return value :{}", key, ObjectConvert.toJSONString(value));
        }
        if (value == null) {
            value = redissonCache.get(key);
            log.trace("Query second-level cache key:{}, return value :{}", key, ObjectConvert.toJSONString(value));
        }
        return value;
    }


    private <T> Object getForSecondaryCache(Object key, Callable<T> valueLoader) {
        // RedissonCache returns the stored value or runs valueLoader and stores its result.
        T value = redissonCache.get(key, valueLoader);
        log.trace("Query second-level cache key:{}, return value :{}", key, ObjectConvert.toJSONString(value));
        // toStoreValue wraps null as NullValue when null values are allowed, so the local cache
        // can hold the result.
        return toStoreValue(value);
    }

}
