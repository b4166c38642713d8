/*
 * Builds one Redisson client from Spring Boot's Redis settings, or from a Redisson YAML file, and
 * registers the Spring beans that use it: a Spring Data connection factory, a two-level cache
 * manager, a RedisService and an IP limit aspect. redisson() picks the setup in a fixed order:
 * file, then sentinel, then cluster, then single server. The sentinel, cluster and single helpers
 * share the same timeout and Jedis pool minIdle rule. The two injected property objects are the
 * state that every bean method reads.
 */
package cn.com.dalbelia.pocket.support.redis.config;

import cn.com.dalbelia.pocket.support.redis.PocketKeyGenerator;
import cn.com.dalbelia.pocket.support.redis.PocketRedisContant;
import cn.com.dalbelia.pocket.support.redis.RedisService;
import cn.com.dalbelia.pocket.support.redis.limit.IPLimitAOP;
import cn.com.dalbelia.pocket.support.redis.multi.MultiCacheConfig;
import cn.com.dalbelia.pocket.support.redis.multi.MultiCacheManager;
import cn.com.dalbelia.pocket.support.redis.properties.RedissonProperties;

import com.github.benmanes.caffeine.cache.CaffeineSpec;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.codec.JsonJacksonCodec;
import org.redisson.config.ClusterServersConfig;
import org.redisson.config.Config;
import org.redisson.config.SentinelServersConfig;
import org.redisson.config.SingleServerConfig;
import org.redisson.spring.data.connection.RedissonConnectionFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisOperations;

@Configuration
@EnableCaching
@AutoConfigureBefore(RedisAutoConfiguration.class)
@ConditionalOnClass({RedisOperations.class, Redisson.class})
@EnableConfigurationProperties({RedissonProperties.class, RedisProperties.class})
public class RedissonAutoConfiguration {

  private final RedissonProperties redissonProperties;
  private final RedisProperties redisProperties;

  public RedissonAutoConfiguration(RedissonProperties redissonProperties, RedisProperties redisProperties) {
    this.redissonProperties = redissonProperties;
    this.redisProperties = redisProperties;
  }

  // Registered only when no other KeyGenerator bean exists, so an application can supply its own.
  @Bean
  @ConditionalOnMissingBean
  public KeyGenerator keyGenerator() {
    return new PocketKeyGenerator();
  }

  // Property name is prefix plus value, so the bean is made when that property is absent or equals
  // true.
  @Bean
  @ConditionalOnProperty(prefix = "pocket.redis.caffeine.enable", value = "true", havingValue = "true", matchIfMissing = true)
  public MultiCacheManager multiCacheManager(RedissonClient redissonClient, ObjectProvider<CaffeineSpec> caffeineSpec) {
    // Only one cache name is configured, so a map with initial capacity 1 is enough.
    Map<String, MultiCacheConfig> config = new HashMap<>(1);
    // Defaults from RedissonProperties give a 600000 ms ttl and a 240000 ms max idle time for the
    // Redis level.
    MultiCacheConfig cacheConfig = new MultiCacheConfig(redissonProperties.getTtl(), redissonProperties.getMaxIdleTime()
        , redissonProperties.getCaffeine().isEnable(), redissonProperties.getCaffeine().getSpec());
    config.put(PocketRedisContant.CACHE_NAME, cacheConfig);
    // The Redis level stores values as JSON through Jackson. getIfAvailable yields null when no
    // CaffeineSpec bean is defined.
    return new MultiCacheManager(redissonProperties.getAppName())
        .secondCache(redissonClient, new JsonJacksonCodec(), config)
        .caffeineSpec(caffeineSpec.getIfAvailable())
        .allowNullValues(true);
  }

  @Bean
  @ConditionalOnMissingBean
  @ConditionalOnProperty(prefix = "pocket.redis", name = "app-name", matchIfMissing = true)
  public RedisService redisService(RedissonClient redissonClient) {
    // Keys are scoped under the app name plus CACHE_DIR, so with the default name they start with
    // "autopocket".
    return new RedisService(redissonProperties.getAppName() + PocketRedisContant.CACHE_DIR, true, redissonClient);
  }


  // Always registered, with no missing-bean or property condition.
  @Bean
  public IPLimitAOP ipLimitAOP(RedissonClient redissonClient) {
    return new IPLimitAOP(redissonClient);
  }

  @Bean
  @ConditionalOnMissingBean({RedissonClient.class, RedisConnectionFactory.class})
  public RedissonConnectionFactory redissonConnectionFactory(RedissonClient redisson) {
    return new RedissonConnectionFactory(redisson);
  }

  // shutdown is called when the context closes, which releases the client's connections and
  // threads.
  @Bean(destroyMethod = "shutdown")
  @ConditionalOnMissingBean(RedissonClient.class)
  @ConditionalOnProperty(prefix = "pocket.redis", name = "app-name", matchIfMissing = true)
  public RedissonClient redisson() {
    Config config;
    // Falls back to 10000 ms when no timeout is set; a timeout of 5s gives 5000. The helpers take
    // it as an int.
    long timeout = null == redisProperties.getTimeout() ? 10000 : redisProperties.getTimeout().toMillis();
    // A YAML file wins even if sentinel or cluster nodes are also set, and sentinel wins over
    // cluster.
    if (redissonProperties.getConfig() != null) {
      // The file config ignores the timeout, password and pool settings from RedisProperties.
      config = getRedissonFileConfig();
    } else if (redisProperties.getSentinel() != null) {
      config = getSentinelConfig((int) timeout);
    } else if (redisProperties.getCluster() != null) {
      config = getClusterConfig((int) timeout);
    } else {
      config = getSingleConfig((int) timeout);
    }
    return Redisson.create(config);

  }

  private Config getSingleConfig(int timeout) {
    Config config = new Config();
    String prefix = redisProperties.isSsl() ? "rediss://" : "redis://";
    SingleServerConfig singleServerConfig = config.useSingleServer()
        .setAddress(prefix + redisProperties.getHost() + ":" + redisProperties.getPort())
        .setConnectTimeout(timeout)
        .setDatabase(redisProperties.getDatabase())
        .setPassword(redisProperties.getPassword());
    // Only the Jedis pool's minIdle is carried over, once it is set above 0; no other pool setting
    // is applied. Spring Boot always gives a pool, and Redisson times out at start-up with a minimum
    // of 0.
    if (redisProperties.getJedis().getPool().getMinIdle() > 0) {
      RedisProperties.Pool pool = redisProperties.getJedis().getPool();
      singleServerConfig.setConnectionMinimumIdleSize(pool.getMinIdle());
    }
    return config;
  }


  private Config getRedissonFileConfig() {
    try {
      InputStream is = redissonProperties.getConfig().getInputStream();
      return Config.fromYAML(is);
    } catch (IOException e) {
      // A missing or unparsable file fails creation of the client bean, and every bean that needs
      // the client with it.
      throw new IllegalArgumentException("Can't parse config", e);
    }
  }

  private Config getClusterConfig(int timeout) {
    List<String> nodeList = redisProperties.getCluster().getNodes();
    String[] nodes = convert(nodeList);
    Config config = new Config();
    ClusterServersConfig clusterServersConfig = config.useClusterServers()
        .addNodeAddress(nodes)
        .setConnectTimeout(timeout)
        .setPassword(redisProperties.getPassword());
    // The same minIdle is used for both the master and the replica pools.
    if (redisProperties.getJedis().getPool().getMinIdle() > 0) {
      RedisProperties.Pool pool = redisProperties.getJedis().getPool();
      clusterServersConfig.setMasterConnectionMinimumIdleSize(pool.getMinIdle())
          .setSlaveConnectionMinimumIdleSize(pool.getMinIdle());
    }
    return config;
  }

  private Config getSentinelConfig(int timeout) {
    List<String> nodeList = redisProperties.getSentinel().getNodes();
    String[] nodes = convert(nodeList);
    Config config = new Config();
    // Each side keeps six idle connections by default. These values are replaced below when a
    // Jedis pool minIdle is set.
    SentinelServersConfig sentinelServersConfig = config.useSentinelServers()
        .setMasterConnectionMinimumIdleSize(6)
        .setSlaveConnectionMinimumIdleSize(6)
        .setMasterName(redisProperties.getSentinel().getMaster())
        .addSentinelAddress(nodes)
        .setDatabase(redisProperties.getDatabase())
        .setConnectTimeout(timeout)
        .setPassword(redisProperties.getPassword())
        .setCheckSentinelsList(false);
    if (redisProperties.getJedis().getPool().getMinIdle() > 0) {
      RedisProperties.Pool pool = redisProperties.getJedis().getPool();
      sentinelServersConfig.setMasterConnectionMinimumIdleSize(pool.getMinIdle())
          .setSlaveConnectionMinimumIdleSize(pool.getMinIdle());
    }
    return config;
  }

  // 节点地址缺少协议前缀时补上 redis://
  private String[] convert(List<String> nodeList) {
    return nodeList.stream().map(node -> {
      if (!node.startsWith("redis://") && !node.startsWith("rediss://")) {
        return "redis://" + node;
      } else {
        return node;
      }
    }).toArray(String[]::new);
  }


}
