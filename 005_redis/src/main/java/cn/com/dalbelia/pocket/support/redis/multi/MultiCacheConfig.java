/*
 * Redisson cache settings (ttl, maxIdleTime) plus two settings for the local level: whether it is
 * used and a Caffeine spec string. The manager reads both when it builds a cache.
 */
package cn.com.dalbelia.pocket.support.redis.multi;

import org.redisson.spring.cache.CacheConfig;

/**
 * 多级缓存配置参数
 *
 */
public class MultiCacheConfig extends CacheConfig {
    /**
     * 缓存规范
     */
    private String cacheSpecification;

    /**
     * 是否使用一级缓存
     */
    private boolean isUseFirstCache;

    /**
     * Leaves the local level off and the spec null, so the manager uses its shared Caffeine
     * builder.
     */
    public MultiCacheConfig() {
    }

    /**
     * ttl and maxIdleTime go to the Redisson CacheConfig.
     */
    public MultiCacheConfig(long ttl, long maxIdleTime, boolean isUseFirstCache, String cacheSpecification) {
        super(ttl, maxIdleTime);
        this.isUseFirstCache = isUseFirstCache;
        this.cacheSpecification = cacheSpecification;
    }

    public String getCacheSpecification() {
        return cacheSpecification;
    }

    public boolean isUseFirstCache() {
        return isUseFirstCache;
    }
}
