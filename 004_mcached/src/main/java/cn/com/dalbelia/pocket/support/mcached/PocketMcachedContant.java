/*
 * Shared string constants; CACHE_NAME is the default memcache instance name.
 */
package cn.com.dalbelia.pocket.support.mcached;

public final class PocketMcachedContant {
    public static final String CACHE_NAME = "autopocket";
    public static final String DEFAULT_KEY_GENERATOR = "keyGenerator";
}
