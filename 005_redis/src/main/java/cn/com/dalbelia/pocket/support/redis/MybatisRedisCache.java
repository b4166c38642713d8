/*
 * Backs MyBatis's second-level cache with Redis: each instance carries a namespace id and hands
 * storage, lookup and removal to a RedisService. All instances of one application share the
 * Redisson map "<appName>:orm_cache:map", so the namespace lives inside each key's text and
 * clear() deletes by pattern. The constructor pulls RedissonProperties and RedissonClient from the
 * Spring context, so both beans must be obtainable when MyBatis builds a cache.
 */
package cn.com.dalbelia.pocket.support.redis;

import cn.com.dalbelia.pocket.support.core.component.SpringContextHolder;
import cn.com.dalbelia.pocket.support.redis.properties.RedissonProperties;

import java.util.concurrent.locks.ReadWriteLock;

import org.apache.ibatis.cache.Cache;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MybatisRedisCache
 */
public class MybatisRedisCache implements Cache {

    private static final Logger log = LoggerFactory.getLogger(MybatisRedisCache.class);

    private String id;

    private RedisService redisService;


    /**
     * mybatis 实体缓存
     *
     * @param id id
     */
    public MybatisRedisCache(final String id) {
        if (id == null) {
            throw new IllegalArgumentException("Cache instances require an ID");
        }
        this.id = id;
        RedissonProperties redissonProperties = SpringContextHolder.getBean(RedissonProperties.class);
        RedissonClient redisson = SpringContextHolder.getBean(RedissonClient.class);
        // A null codec selects Jackson JSON, ttlControl is on and null values are not cached, so
        // nothing from this class reaches the null-marker set.
        this.redisService = new RedisService(redissonProperties.getAppName() + PocketRedisContant.ORM_CACHE_DIR, null, true, false, redisson);
    }

    @Override
    public void putObject(final Object key, final Object value) {
        if (value != null) {
            // fastPut gives every entry the fixed 1200-second expiry, so ORM entries lapse on
            // their own.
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
    public Object removeObject(final Object key) {
        if (key != null) {
            return redisService.remove(key.toString());
        }
        return null;
    }

    @Override
    public void clear() {
        // The map is shared, so only keys matching this pattern around the id are removed, not the
        // whole map. Keys are stored as the CacheKey's text "hashcode:checksum:statement id:...".
        redisService.removeByRegex("*:" + id + ".*");
    }

    @Override
    public int getSize() {
        return redisService.getCacheSize();
    }

    @Override
    public ReadWriteLock getReadWriteLock() {
        // The lock name carries no id, so every namespace of one application shares a single
        // distributed lock.
        return redisService.getReadWriteLock();
    }
}
