/*
 * Implements MyBatis's second-level cache on memcached, through one client that all instances
 * share and that setCache must set before any mapper uses the cache. Each instance serves one
 * mapper namespace: keys are hashed under the namespace, reads and writes go straight to
 * memcached, and client timeouts and errors are logged rather than thrown. A failing cache
 * therefore behaves as a miss, and the query goes to the database.
 */
package cn.com.dalbelia.pocket.support.mcached;

import cn.hutool.crypto.digest.DigestUtil;

import com.google.code.ssm.Cache;
import com.google.code.ssm.api.format.SerializationType;
import com.google.code.ssm.providers.CacheException;

import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MyBatis 二级缓存，存放于 memcached，每个 mapper namespace 一个实例。
 * memcached keys hold at most 250 characters and no spaces, so each CacheKey is stored under
 * "namespace id:md5 of the key". memcached cannot list keys, so clear() flushes the whole cache.
 */
public class MybatisMcCache implements org.apache.ibatis.cache.Cache {
    private static final Logger log = LoggerFactory.getLogger(MybatisMcCache.class);
    private static Cache cache;
    /**
     * PROVIDER leaves serialization to the memcached client provider's own format.
     */
    private final SerializationType serializationType = SerializationType.PROVIDER;
    private final String id;

    public MybatisMcCache(String id) {
        if (id == null) {
            throw new IllegalArgumentException("Cache instances require an ID");
        }
        this.id = id;
    }

    public static void setCache(Cache cache) {
        MybatisMcCache.cache = cache;
    }

    private String toKey(Object key) {
        // Only the key's toString is hashed, so two keys with equal strings share an entry;
        // namespace com.x.M gives com.x.M: followed by 32 hex characters.
        return id + ":" + DigestUtil.md5Hex(key.toString());
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void putObject(Object key, Object value) {
        // Null results are not cached, so a query that returned null runs again next time.
        if (value != null) {
            try {
                // Expiration 0 keeps the entry until memcached evicts it or the cache is flushed.
                cache.set(toKey(key), 0, value, serializationType);
            } catch (TimeoutException | CacheException e) {
                log.error("MybatisMcCache.putObject error,key:{} ", key, e);
            }
        }
    }

    @Override
    public Object getObject(Object key) {
        try {
            return cache.get(toKey(key), serializationType);
        } catch (TimeoutException | CacheException e) {
            log.error("MybatisMcCache.getObject error,key:{} ", key, e);
            // Returning null on error makes MyBatis treat the lookup as a miss.
            return null;
        }
    }

    @Override
    public Object removeObject(Object key) {
        // Read first because removeObject returns the old value, which costs an extra round trip.
        Object value = getObject(key);
        try {
            cache.delete(toKey(key));
        } catch (TimeoutException | CacheException e) {
            log.error("MybatisMcCache.removeObject error,key:{} ", key, e);
        }
        return value;
    }

    @Override
    public void clear() {
        try {
            // Any statement that clears its namespace therefore also drops the cached results of
            // every other namespace.
            cache.flush();
        } catch (TimeoutException | CacheException e) {
            log.error("MybatisMcCache.clear error,id:{} ", id, e);
        }
    }

    /**
     * memcached cannot count the entries of one namespace.
     */
    @Override
    public int getSize() {
        return 0;
    }
}
