/*
 * Binds the pocket.redis settings that the auto-configuration reads: the app name, the Redis-level
 * ttl and maxIdleTime in ms, an optional Redisson YAML resource, and the Caffeine first-level
 * switch and spec.
 */
package cn.com.dalbelia.pocket.support.redis.properties;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.io.Resource;

@Data
@ConfigurationProperties(prefix = "pocket.redis")
public class RedissonProperties {

  /**
   * 应用名
   */
  private String appName = "autopocket";
  /**
   * 二级缓存默认失效ms
   */
  private long ttl = 10 * 60 * 1000;
  /**
   * 二级缓存默认maxIdleTime
   */
  private long maxIdleTime = 4 * 60 * 1000;
  /**
   * 配置文件
   */
  private Resource config;

  /**
   * It is final and has no setter, so pocket.redis.caffeine values are bound into this instance
   * through its getter.
   */
  private final Caffeine caffeine = new Caffeine();

  @Getter
  @Setter
  public static class Caffeine {
    /**
     * 是否启动一级缓存
     */
    private boolean enable = true;
    /**
     * 缓存配置
     */
    private String spec;

  }

}
