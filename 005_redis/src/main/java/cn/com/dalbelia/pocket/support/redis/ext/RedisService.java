/*
 * Keeps cached values in a Redisson RMapCache and, when cacheNull is on, records keys whose value
 * was null in a companion RSetCache, so a cached null can be told apart from a miss. Writes send
 * non-null values to the map and null values to the set, while removes, sizes and containsKey
 * combine both. The client and app name come from the Spring context through SpringContextHolder,
 * so that context must be up before an instance is built. The private constructor is reached
 * through getNewInstance, which always turns TTL control on.
 */
package cn.com.dalbelia.pocket.support.redis.ext;

import cn.com.dalbelia.pocket.support.core.component.SpringContextHolder;
import cn.com.dalbelia.pocket.support.redis.properties.RedissonProperties;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;

import org.redisson.api.BatchOptions;
import org.redisson.api.RBatch;
import org.redisson.api.RMapAsync;
import org.redisson.api.RMapCache;
import org.redisson.api.RMapCacheAsync;
import org.redisson.api.RSetCache;
import org.redisson.api.RSetCacheAsync;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.Codec;
import org.redisson.codec.JsonJacksonCodec;

/**
 * RedisService 缓存的CRUD操作
 */
public final class RedisService {

    /**
     * 1200 * 1000 ms = 1,200,000 ms, which is 20 minutes; used for every null marker and for the
     * two-argument fastPut.
     */
    private static final int CACHE_TTL = 1200 * 1000;

    private RedissonClient redisson;

    private BatchOptions options = BatchOptions.defaults();

    /**
     * When false, the TTL overloads fall back to writes without expiry, except putAll with a TTL,
     * which throws.
     */
    private boolean ttlControl;

    private String cacheName;

    private boolean cacheNull;

    private RMapCache<Object, Object> rMap;

    private RSetCache<Object> rSetNullCache;

    /**
     * Built from the bare cache name without the app prefix, e.g. "mybatis_null_val_set".
     */
    private String cacheSetNullName;

    private RedisService(String cacheName, Codec codec, boolean ttlControl, boolean cacheNull) {
        // The parameters are reassigned here, so an empty name becomes "default" and a null codec
        // becomes JsonJacksonCodec; later unqualified uses of cacheName mean this defaulted
        // parameter.
        cacheName = ObjectUtil.isEmpty(cacheName) ? "default" : cacheName;
        codec = ObjectUtil.isEmpty(codec) ? new JsonJacksonCodec() : codec;
        this.ttlControl = ttlControl;
        this.cacheNull = cacheNull;
        this.redisson = SpringContextHolder.getBean(RedissonClient.class);
        RedissonProperties redissonProperties = SpringContextHolder.getBean(RedissonProperties.class);
        // E.g. app name "app" and cache name "mybatis" give the map name "app:mybatis".
        this.cacheName=redissonProperties.getAppName()+":"+cacheName;
        this.cacheSetNullName = cacheName + "_null_val_set";
        rMap =redisson.getMapCache(this.cacheName, codec);
        rSetNullCache = redisson.getSetCache(this.cacheSetNullName, codec);
    }

    /**
     * 创建支持TTL的实例
     *
     * @param cacheName 名称
     * @param cacheNull 是否cacheNull
     * @return 对象
     */
    static RedisService getNewInstance(String cacheName, boolean cacheNull) {
        return new RedisService(cacheName, null, true, cacheNull);
    }


    public int getCacheSize() {
        // Null markers count as entries, so a key cached as null adds one to the size.
        return rMap.size() + rSetNullCache.size();
    }

    public boolean containsKey(Object key) {
        boolean result = rMap.containsKey(key);
        // The set is checked only on a map miss, so a key present in both still reports true once.
        if (!result && cacheNull) {
            result = rSetNullCache.contains(key);
        }
        return result;
    }

    public void clear() {
        rMap.clear();
        if (cacheNull) {
            rSetNullCache.clear();
        }
    }

    public Object get(Object key) {
        // Reads only the map, so a cached null and a miss both return null; containsKey tells them
        // apart.
        return rMap.get(key);
    }

    /**
     * Unlike fastPut, this writes the map entry with no expiry; the value passed in is returned
     * unchanged.
     */
    public Object put(Object key, Object value) {
        if (value == null) {
            if (cacheNull) {
                rSetNullCache.add(key, CACHE_TTL, TimeUnit.MILLISECONDS);
            }
        } else {
            rMap.put(key, value);
        }
        return value;
    }

    public Object remove(Object key) {
        Object removed = rMap.remove(key);
        if (cacheNull) {
            rSetNullCache.remove(key);
        }
        return removed;
    }

    //MapCache模拟 Regex
    public Object removeByRegex(String regex) {
        // keySet with a pattern matches by Redis glob syntax, despite the parameter name.
        Set<Object> keySet =rMap.keySet(regex);
        Object result =rMap.fastRemove(keySet.toArray());
        if (cacheNull) {
            keySet = new HashSet<>();
            rSetNullCache.iterator(regex).forEachRemaining(keySet::add);
            // With cacheNull, the map's removed count is replaced by this set's boolean, so the
            // return type depends on the setting.
            result = rSetNullCache.removeAll(keySet);
        }
        return result;
    }

    /**
     * Java picks this overload whenever the key's static type is String; it returns the removed
     * value, also with cacheNull.
     */
    public Object remove(String key) {
        Object removed =rMap.remove(key);
        if (cacheNull) {
            rSetNullCache.remove(key);
        }
        return removed;
    }

    public void putAll(Map<Object, Object> map) {
        // Nothing in the batch reaches Redis until execute, so all entries are sent together.
        RBatch batch =redisson.createBatch(options);
        // Both branches use the same name and codec as rMap; only the map-cache form can carry
        // TTLs.
        RMapAsync<Object, Object> mapAsync = ttlControl ? batch.getMapCache(cacheName, rMap.getCodec()) : batch.getMap(cacheName, rMap.getCodec());
        RSetCacheAsync<Object> setCache = batch.getSetCache(cacheSetNullName, rSetNullCache.getCodec());
        map.entrySet().forEach(e -> {
            if (e.getValue() == null) {
                if (cacheNull) {
                    setCache.addAsync(e.getKey(), CACHE_TTL, TimeUnit.MILLISECONDS);
                }
            } else {
                mapAsync.putAsync(e.getKey(), e.getValue());
            }
        });
        batch.execute();
    }

    public Map<Object, Object> getAll(Set<Object> keys) {
        // Returns early when every key was found; otherwise keys missing from the map but present
        // in the null set are added with null values. E.g. keys {a, b, c}, map holds a, set holds
        // b: result {a: value, b: null}, and c stays absent.
        Map<Object, Object> map =rMap.getAll(keys);
        if (keys.size() == map.size()) {
            return map;
        }
        if (cacheNull) {
            // Loads the whole null set once rather than querying per key.
            Set<Object> set =rSetNullCache.readAll();
            keys.stream().filter(key -> !map.containsKey(key) && set.contains(key)).forEachOrdered(key -> map.put(key, null));
        }
        return map;
    }

    public long fastRemove(Object... keys) {
        // The returned count covers only the map, not removed null markers.
        long result =rMap.fastRemove(keys);
        if (cacheNull) {
            rSetNullCache.removeAll(CollectionUtil.newHashSet(keys));
        }
        return result;
    }

    public boolean fastPut(Object key, Object value) {
        boolean result = true;
        if (value != null) {
            // Returns Redisson's flag for a new key; a null value with cacheNull off writes
            // nothing and returns true.
            result =rMap.fastPut(key, value, CACHE_TTL, TimeUnit.MILLISECONDS);
        } else if (cacheNull) {
            result =rSetNullCache.add(key, CACHE_TTL, TimeUnit.MILLISECONDS);
        }
        return result;
    }

    public Object put(Object key, Object value, long ttl) {
        // A ttl of zero or less means no expiry; ttl is in milliseconds.
        if (ttl <= 0) {
            return put(key, value);
        }
        if (value != null) {
            if (ttlControl) {
                rMap.put(key, value, ttl, TimeUnit.MILLISECONDS);
            } else {
                put(key, value);
            }
        } else if (cacheNull) {
            // Null markers always get CACHE_TTL, not the ttl argument.
            rSetNullCache.add(key, CACHE_TTL, TimeUnit.MILLISECONDS);
        }
        return value;
    }

    public void putAll(Map<Object, Object> map, long ttl) {
        if (ttl <= 0) {
            putAll(map);
            return;
        }
        RBatch batch =redisson.createBatch(options);
        RMapCacheAsync<Object, Object> rMapCache = batch.getMapCache(cacheName, rMap.getCodec());
        map.entrySet().forEach(e -> {
            if (e.getValue() != null) {
                if (!ttlControl) {
                    // Thrown inside the loop before execute, so no queued map entry is sent.
                    throw new IllegalArgumentException("can not support ttl");
                }
                rMapCache.putAsync(e.getKey(), e.getValue(), ttl, TimeUnit.MILLISECONDS);
            } else if (cacheNull) {
                // Written straight to the set, outside the batch, so these markers persist even if
                // a later entry throws.
                rSetNullCache.add(e.getKey(), CACHE_TTL, TimeUnit.MILLISECONDS);
            }
        });
        batch.execute();
    }

    public boolean fastPut(Object key, Object value, long ttl) {
        boolean result = true;
        if (value != null) {
            if (ttlControl) {
                result =rMap.fastPut(key, value, ttl, TimeUnit.MILLISECONDS);
            } else {
                // The delegate's result is not kept, so this path always returns true.
                fastPut(key, value);
            }
        } else if (cacheNull) {
            rSetNullCache.add(key, CACHE_TTL, TimeUnit.MILLISECONDS);
        }
        return result;
    }

    public ReadWriteLock getReadWriteLock() {
        // Each call returns a lock object for the same name, so every instance with this cache
        // name shares one lock.
        return redisson.getReadWriteLock(cacheName);
    }

}
