/*
 * Spring CacheManager that builds and keeps one two-level cache per name. Redis access comes from
 * secondCache, which must be called before any cache is created, since createCache uses the
 * Redisson client. Settings come from a per-name config map, and each name gets its own Caffeine
 * cache built from its spec string or from the shared builder. Calling allowNullValues or
 * caffeineSpec with a new value rebuilds every known cache. cacheNames pre-creates a fixed set of
 * names and switches off on-demand creation.
 */
package cn.com.dalbelia.pocket.support.redis.multi;

import cn.com.dalbelia.pocket.support.redis.PocketRedisContant;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.CaffeineSpec;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RMapCache;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.Codec;
import org.redisson.spring.cache.RedissonCache;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * 多级缓存管理器
 *
 */
public class MultiCacheManager implements CacheManager {
    /**
     * When true, getCache creates unknown names on demand; when false it returns null for them.
     */
    private boolean dynamic = true;
    /**
     * 缓存的前缀
     */
    private final String instanceName;
    private boolean allowNullValues = false;
    private Map<String, MultiCacheConfig> configMap = new ConcurrentHashMap<>(16);
    private final ConcurrentMap<String, Cache> cacheMap = new ConcurrentHashMap<>(16);
    private RedissonClient redisson;
    private Codec codec;
    /**
     * Default local policy: entries expire 5 seconds after last access, at most 1000 are kept, and
     * stats are recorded for getStat.
     */
    private Caffeine<Object, Object> cacheBuilder = Caffeine.newBuilder()
            .expireAfterAccess(5, TimeUnit.SECONDS)
            .initialCapacity(16)
            .maximumSize(1000)
            .recordStats();

    public MultiCacheManager(String appName) {
        this.instanceName = appName + PocketRedisContant.MULTI_CACHE_DIR;
    }

    /**
     * 配置二级缓存
     *
     * @param redisson
     * @param config
     * @return
     */
    public MultiCacheManager secondCache(RedissonClient redisson, Codec codec, Map<String, MultiCacheConfig> config) {
        this.redisson = redisson;
        this.codec = codec;
        // Replaces the config map with the caller's map; getCache later puts defaults into it, so
        // the map must accept new entries.
        this.configMap = config;
        return this;
    }

    protected RMapCache<Object, Object> getMapCache() {
        RMapCache<Object, Object> map;
        if (codec != null) {
            // The map name is instanceName alone, so every cache from this manager reads and
            // writes the same RMapCache.
            map = redisson.getMapCache(instanceName, codec);
        } else {
            map = redisson.getMapCache(instanceName);
        }
        return map;
    }

    protected Cache createCache(String name, MultiCacheConfig config) {

        RMapCache<Object, Object> map = getMapCache();
        Cache cache = new MultiCache(name, new RedissonCache(map, config, allowNullValues), createCaffeineCache(name), allowNullValues, config.isUseFirstCache());
        // If another thread created the same name first, its cache is kept and returned, and the
        // one just built is discarded.
        Cache oldCache = cacheMap.putIfAbsent(name, cache);

        if (oldCache != null) {
            cache = oldCache;
        } else {
            // Runs only for a newly stored cache that has at least one limit configured. For
            // example, ttl 60000 with maxSize 0 calls setMaxSize(0), while an all-zero default
            // config leaves the map unchanged.
            if (config.getMaxIdleTime() != 0 || config.getTTL() != 0 || config.getMaxSize() != 0) {
                map.setMaxSize(config.getMaxSize());
            }
        }
        return cache;
    }

    /**
     * 配置允许
     *
     * @param allowNullValues
     * @return
     */
    public MultiCacheManager allowNullValues(boolean allowNullValues) {
        // Rebuilds only when the value actually changes, since a rebuild drops every local cache.
        if (this.allowNullValues != allowNullValues) {
            this.allowNullValues = allowNullValues;
            refreshKnownCaches();
        }
        return this;
    }

    /**
     * 配置缓存的分类，这个种类与RedissonClient的不一样
     *
     * @param names
     * @return
     */
    public MultiCacheManager cacheNames(Collection<String> names) {
        if (names != null) {
            // Names are created while dynamic is still true; switching it off first would make
            // getCache return null and create nothing.
            names.forEach(this::getCache);
            this.dynamic = false;
        } else {
            this.dynamic = true;
        }
        return this;
    }


    @Override
    public Cache getCache(String name) {
        Cache cache = cacheMap.get(name);
        if (cache != null) {
            return cache;
        }
        // In fixed-name mode an unknown name yields null.
        if (!dynamic) {
            return cache;
        }
        MultiCacheConfig config = configMap.get(name);
        if (config == null) {
            // A name without config gets defaults (local level off, no limits), stored so later
            // lookups such as getCaffeine find it.
            config = new MultiCacheConfig();
            configMap.put(name, config);
        }
        return createCache(name, config);
    }

    @Override
    public Collection<String> getCacheNames() {
        // Lists only caches already created, as a read-only view.
        return Collections.unmodifiableSet(cacheMap.keySet());
    }

    protected CaffeineCache createCaffeineCache(String name) {
        // The Caffeine cache is named instanceName, not the cache name; MultiCache reports its own
        // name through getName.
        return new CaffeineCache(instanceName, getCaffeine(name).build(), allowNullValues);
    }

    private void refreshKnownCaches() {
        this.cacheMap.entrySet().forEach(entry -> {
            MultiCacheConfig config = configMap.get(entry.getKey());
            // Removed first, so createCache stores the rebuilt cache instead of returning this one.
            cacheMap.remove(entry.getKey());
            entry.setValue(createCache(entry.getKey(), config));
        });
    }

    /**
     * 构建一级缓存
     *
     * @param caffeineSpec
     * @return
     */
    public MultiCacheManager caffeineSpec(CaffeineSpec caffeineSpec) {
        if (caffeineSpec != null) {
            Caffeine<Object, Object> cacheBuilder = Caffeine.from(caffeineSpec);
            // A different builder replaces the current one and rebuilds every known cache.
            if (!ObjectUtils.nullSafeEquals(this.cacheBuilder, cacheBuilder)) {
                this.cacheBuilder = cacheBuilder;
                refreshKnownCaches();
            }
        }
        return this;
    }

    private Caffeine<Object, Object> getCaffeine(String name) {
        if (!CollectionUtils.isEmpty(configMap)) {
            MultiCacheConfig cacheConfig = configMap.get(name);
            // A per-name spec string takes precedence over the shared builder and is parsed each
            // time that cache is created.
            if (cacheConfig != null && !StringUtils.isEmpty(cacheConfig.getCacheSpecification())) {
                return Caffeine.from(CaffeineSpec.parse(cacheConfig.getCacheSpecification()));
            }
        }

        return cacheBuilder;
    }
}
