/*
 * Serves as a MyBatis second-level cache for one mapper namespace by delegating to a RedisService
 * built under the fixed name "mybatis" with null caching on. Every namespace therefore shares one
 * Redis map and is told apart only by key text. Entries expire after the service's 20-minute TTL,
 * and the lock and size come from that shared service.
 */
package cn.com.dalbelia.pocket.support.redis.ext;

import java.util.concurrent.locks.ReadWriteLock;

import org.apache.ibatis.cache.Cache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 二级缓存 某个namespace的
 */
public class MybatisRedisCache implements Cache {


    private static final Logger log = LoggerFactory.getLogger(MybatisRedisCache.class);

    private String id;

    private RedisService redisService;

    public MybatisRedisCache(final String id) {
        if (id == null) {
            throw new IllegalArgumentException("Cache instances require an ID");
        }
        this.id = id;
        redisService = RedisService.getNewInstance("mybatis", true);
    }

    @Override
    public void putObject(Object key, Object value) {
        // Null values are skipped, so the service's null-marker set is never filled from here.
        if (value != null) {
            redisService.fastPut(key.toString(), value);
        }
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public Object getObject(Object key) {
        if (key != null) {
            return redisService.get(key.toString());
        }
        return null;
    }

    @Override
    public Object removeObject(Object key) {
        if (key != null) {
            return redisService.remove(key.toString());
        }
        return null;
    }

    @Override
    public void clear() {
        // Removes only keys matching this glob on the namespace id, not the whole shared map. Keys
        // are stored as the CacheKey's text "hashcode:checksum:statement id:...".
        redisService.removeByRegex("*:" + id + ".*");
    }

    @Override
    public int getSize() {
        // Counts the whole shared map plus null markers across all namespaces, not only this id.
        return redisService.getCacheSize();
    }

    @Override
    public ReadWriteLock getReadWriteLock() {
        return redisService.getReadWriteLock();
    }
}
