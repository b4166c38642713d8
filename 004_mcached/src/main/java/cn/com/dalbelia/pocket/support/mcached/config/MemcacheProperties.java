/*
 * Settings bound from properties under the memcache prefix, with getters and setters generated by
 * Lombok. The caffeine field is final, so only its inner values bind, as memcache.caffeine.enable
 * and memcache.caffeine.spec.
 */
package cn.com.dalbelia.pocket.support.mcached.config;

import cn.com.dalbelia.pocket.support.mcached.PocketMcachedContant;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "memcache")
public class MemcacheProperties {
    private String servers;
    /**
     * Defaults to CACHE_NAME when no instance name is configured.
     */
    private String instanceName = PocketMcachedContant.CACHE_NAME;
    private int[] weights;
    private boolean failover;
    private boolean failback;
    private int initConn;
    private int minConn;
    private int maxConn;
    private int maintSleep;
    private boolean nagel;
    private int socketTO;
    private boolean aliveCheck;
    private int socketConnectTO;
    private final Caffeine caffeine = new Caffeine();

    @Getter
    @Setter
    public static class Caffeine {
        /**
         * Local caching stays off unless enabled in configuration.
         */
        private boolean enable = false;
        //缓存配置内容
        private String spec;
    }
}
