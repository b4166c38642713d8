/*
 * Per-cache settings read by MultiMCacheManager: a Caffeine spec string for the local tier and
 * whether reads consult that tier. Values are fixed at construction; the no-arg form gives false
 * and null.
 */
package cn.com.dalbelia.pocket.support.mcached.multi;

/**
 * 类描述：二级缓存配置参数
 *
 */
public class MultiMCacheConfig {
    /**
     * 本地缓存配置
     */
    private String cacheSpecification;
    /**
     * 是否启用一级缓存
     */
    private boolean isUseFirstCache;

    public MultiMCacheConfig() {
    }

    public MultiMCacheConfig(boolean isUseFirstCache, String cacheSpecification) {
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
