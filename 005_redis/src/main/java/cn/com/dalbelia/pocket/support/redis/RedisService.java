/*
 * Wraps two Redisson structures named from one prefix: a map cache "<prefix>:map" for non-null
 * values and a set cache "<prefix>:null_val_set" that marks keys whose value was null, used only
 * when cacheNull is on. Writes route by value, with null markers always expiring after 1200
 * seconds. get reads only the map, while containsKey and getAll also consult the marker set.
 * ttlControl decides whether a caller's ttl is applied or an expiry-free or fixed-expiry write is
 * used instead.
 */
package cn.com.dalbelia.pocket.support.redis;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;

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
import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.Codec;
import org.redisson.codec.JsonJacksonCodec;
import org.springframework.lang.NonNull;

/**
 * 替换redis实际使用
 */
public final class RedisService {

    /**
     * Seconds; applies to every null marker and to the map in the two-argument fastPut.
     */
    private static final int CACHE_TTL = 1200;

    private final RedissonClient redisson;

    private final BatchOptions options = BatchOptions.defaults();

    private final boolean ttlControl;

    private final String instanceName;

    private final boolean cacheNull;

    private final RMapCache<Object, Object> rMap;

    private final RSetCache<Object> rSetNullCache;

    private final String cacheSetNullName;

    private final String cacheMapName;

    /**
     * Used when no codec is given, and for every topic regardless of the map's codec.
     */
    private final JsonJacksonCodec jacksonCodec = new JsonJacksonCodec();

    /**
     * @param instanceName 前缀名称
     * @param cacheNull    是否缓存null
     */
    public RedisService(final String instanceName, final boolean cacheNull, final RedissonClient client) {
        // A null codec means Jackson; ttlControl is always on for callers of this constructor.
        this(instanceName, null, true, cacheNull, client);
    }


    RedisService(String appName, final Codec codec, final boolean ttlControl, final boolean cacheNull,
                 final RedissonClient client) {
        // Null or empty falls back, e.g. "" yields "default:map" and "default:null_val_set".
        appName = ObjectUtil.isEmpty(appName) ? "default" : appName;
        Codec tempCodec = ObjectUtil.isEmpty(codec) ? jacksonCodec : codec;
        this.ttlControl = ttlControl;
        this.cacheNull = cacheNull;
        this.redisson = client;
        this.instanceName = appName;
        this.cacheMapName = appName + ":map";
        this.cacheSetNullName = appName + ":null_val_set";
        this.rMap = redisson.getMapCache(cacheMapName, tempCodec);
        this.rSetNullCache = redisson.getSetCache(cacheSetNullName, tempCodec);
    }

    public int getCacheSize() {
        // A key written first as null and later as a value sits in both structures and counts
        // twice.
        return rMap.size() + rSetNullCache.size();
    }


    public boolean containsKey(@NonNull final Object key) {
        // A key cached as null reports true here even though get returns null for it.
        boolean result = this.rMap.containsKey(key);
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

    /**
     * Missing keys and null-cached keys both give null; containsKey tells them apart.
     */
    public Object get(final Object key) {
        return this.rMap.get(key);
    }

    /**
     * Values are stored with no expiry here. The return is the argument, not the previous value.
     */
    public Object put(final Object key, final Object value) {
        if (value == null) {
            if (cacheNull) {
                rSetNullCache.add(key, CACHE_TTL, TimeUnit.SECONDS);
            }
        } else {
            rMap.put(key, value);
        }
        return value;
    }

    public Object remove(final Object key) {
        Object removed = this.rMap.remove(key);
        if (cacheNull) {
            rSetNullCache.remove(key);
        }
        return removed;
    }

    /**
     * The pattern is a Redis glob, not a Java regex. The result is the map's removal count,
     * replaced by the set's boolean when cacheNull is on.
     */
    public Object removeByRegex(String regex) {
        Set<Object> keySet = this.rMap.keySet(regex);
        Object result = this.rMap.fastRemove(keySet.toArray());
        if (cacheNull) {
            keySet = CollectionUtil.newHashSet(false, rSetNullCache.iterator(regex));
            result = rSetNullCache.removeAll(keySet);
        }
        return result;
    }

    /**
     * A String key picks this overload. It returns the removed value, also with cacheNull on.
     */
    public Object remove(final String key) {
        Object removed = this.rMap.remove(key);
        if (cacheNull) {
            rSetNullCache.remove(key);
        }
        return removed;
    }

    public void putAll(final Map<Object, Object> map) {
        RBatch batch = redisson.createBatch(options);
        // The same map name is written through a cache view or a plain view, depending on
        // ttlControl, with the map's own codec. Nothing is sent until execute.
        RMapAsync<Object, Object> mapAsync = ttlControl ? batch.getMapCache(cacheMapName, rMap.getCodec()) : batch.getMap(cacheMapName, rMap.getCodec());
        RSetCacheAsync<Object> setCache = batch.getSetCache(cacheSetNullName, rSetNullCache.getCodec());
        map.entrySet().forEach(e -> {
            if (e.getValue() == null) {
                if (cacheNull) {
                    setCache.addAsync(e.getKey(), CACHE_TTL, TimeUnit.SECONDS);
                }
            } else {
                mapAsync.putAsync(e.getKey(), e.getValue());
            }
        });
        // Without execute none of the queued writes reach Redis.
        batch.execute();
    }

    @SuppressWarnings("unchecked")
    public Map<Object, Object> getAll(final Set<Object> keys) {
        Map<Object, Object> map = this.rMap.getAll(keys);
        // Equal sizes mean every key was found, so reading the marker set is skipped.
        if (keys.size() == map.size()) {
            return map;
        }
        if (cacheNull) {
            // The whole marker set is read once rather than probed per key. Example: keys {a,b,c},
            // map holds a, set holds b, so the result is {a=v, b=null} and c stays absent.
            final Set<Object> set = rSetNullCache.readAll();
            keys.stream().filter(key -> {
                return !map.containsKey(key) && set.contains(key);
            }).forEachOrdered(key -> {
                map.put(key, null);
            });
        }
        return map;
    }


    public long fastRemove(Object... keys) {
        // Only the map's count is returned; removed null markers are not included.
        long result = rMap.fastRemove(keys);
        if (cacheNull) {
            rSetNullCache.removeAll(CollectionUtil.newHashSet(keys));
        }
        return result;
    }


    public boolean fastPut(final Object key, final Object value) {
        boolean result = true;

        // Unlike put, values get the 1200-second expiry. A null with cacheNull off writes nothing
        // yet returns true.
        if (value != null) {
            result = rMap.fastPut(key, value, CACHE_TTL, TimeUnit.SECONDS);
        } else {
            if (cacheNull) {
                result = rSetNullCache.add(key, CACHE_TTL, TimeUnit.SECONDS);
            }
        }
        return result;
    }


    public Object put(final Object key, final Object value, final long ttl) {

        // Zero or negative ttl means no expiry, via the plain put.
        if (ttl <= 0) {
            return put(key, value);
        }
        if (value != null) {
            // Without ttlControl the ttl is ignored and the value is stored without expiry. Null
            // markers always use CACHE_TTL, not ttl.
            if (ttlControl) {
                this.rMap.put(key, value, ttl, TimeUnit.SECONDS);
            } else {
                put(key, value);
            }
        } else {
            if (cacheNull) {
                rSetNullCache.add(key, CACHE_TTL, TimeUnit.SECONDS);
            }
        }
        return value;
    }


    public void putAll(final Map<Object, Object> map, final long ttl) {
        if (ttl <= 0) {
            putAll(map);
            return;
        }
        RBatch batch = redisson.createBatch(options);
        RMapCacheAsync<Object, Object> rMapCache = batch.getMapCache(cacheMapName, rMap.getCodec());
        map.entrySet().forEach(e -> {
            if (e.getValue() != null) {
                // The exception comes before execute, so the batched puts are never sent. Null
                // markers are written at once outside the batch and stay.
                if (!ttlControl) {
                    throw new IllegalArgumentException("can not support ttl");
                }
                rMapCache.putAsync(e.getKey(), e.getValue(), ttl, TimeUnit.SECONDS);

            } else {
                if (cacheNull) {
                    rSetNullCache.add(e.getKey(), CACHE_TTL, TimeUnit.SECONDS);
                }
            }
        });
        batch.execute();
    }


    public boolean fastPut(final Object key, final Object value, final long ttl) {
        boolean result = true;
        if (value != null) {
            // Without ttlControl the fallback uses the 1200-second expiry and its result is
            // dropped, so true is returned.
            if (ttlControl) {
                result = this.rMap.fastPut(key, value, ttl, TimeUnit.SECONDS);
            } else {
                fastPut(key, value);
            }
        } else {
            if (cacheNull) {
                rSetNullCache.add(key, CACHE_TTL, TimeUnit.SECONDS);
            }
        }
        return result;
    }

    public ReadWriteLock getReadWriteLock() {
        // Every instance with the same prefix gets the same distributed lock.
        return redisson.getReadWriteLock(instanceName + ":rwlock");
    }

    public RTopic topic(@NonNull String topicName) {
        // The name is the prefix plus topicName, e.g. PocketRedisContant channel names appended to
        // instanceName.
        return this.redisson.getTopic(this.instanceName + topicName, this.jacksonCodec);
    }


}
