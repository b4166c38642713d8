package cn.com.dalbelia.pocket.support.mcached.config;

import cn.com.dalbelia.pocket.support.mcached.multi.MultiMCacheConfig;
import cn.com.dalbelia.pocket.support.mcached.multi.MultiMCacheManager;

import com.google.code.ssm.Cache;
import com.google.code.ssm.CacheFactory;
import com.google.code.ssm.config.DefaultAddressProvider;
import com.google.code.ssm.providers.xmemcached.MemcacheClientFactoryImpl;
import com.google.code.ssm.providers.xmemcached.XMemcachedConfiguration;
import com.google.code.ssm.spring.SSMCache;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * memcached 客户端与二级缓存配置
 */
@Configuration
@EnableCaching
@EnableConfigurationProperties(MemcacheProperties.class)
public class MemcacheAutoConfiguration {

    /**
     * The memcached cache named instanceName, on the addresses in memcache.servers, for example
     * "127.0.0.1:11211".
     */
    @Bean
    public CacheFactory memcachedCache(MemcacheProperties memcacheProperties) {
        XMemcachedConfiguration configuration = new XMemcachedConfiguration();
        configuration.setWeights(memcacheProperties.getWeights());
        // Unset numbers stay 0 and leave the client's defaults. The provider reads the operation
        // timeout of setOperationTimeout, never that of setOpTimeout.
        if (memcacheProperties.getMaxConn() > 0) {
            configuration.setConnectionPoolSize(memcacheProperties.getMaxConn());
        }
        if (memcacheProperties.getSocketConnectTO() > 0) {
            configuration.setConnectionTimeout((long) memcacheProperties.getSocketConnectTO());
        }
        if (memcacheProperties.getSocketTO() > 0) {
            configuration.setOperationTimeout(memcacheProperties.getSocketTO());
        }
        CacheFactory cacheFactory = new CacheFactory();
        cacheFactory.setCacheName(memcacheProperties.getInstanceName());
        cacheFactory.setCacheClientFactory(new MemcacheClientFactoryImpl());
        cacheFactory.setAddressProvider(new DefaultAddressProvider(memcacheProperties.getServers()));
        cacheFactory.setConfiguration(configuration);
        return cacheFactory;
    }

    /**
     * Not an autowire candidate, so another CacheManager of the application stays the default;
     * alone, this one is the default. @Cacheable(cacheManager = "multiMCacheManager") names it.
     * Null values are allowed, as in the redis part.
     */
    @Bean(autowireCandidate = false)
    public MultiMCacheManager multiMCacheManager(Cache memcachedCache, MemcacheProperties memcacheProperties) {
        Map<String, MultiMCacheConfig> configMap = new ConcurrentHashMap<>(16);
        configMap.put(memcachedCache.getName(), new MultiMCacheConfig(memcacheProperties.getCaffeine().isEnable(),
                memcacheProperties.getCaffeine().getSpec()));
        return new MultiMCacheManager().secondCache(Collections.singletonList(new SSMCache(memcachedCache, 0)), configMap)
                .allowNullValues(true);
    }
}
