package cn.com.dalbelia.pocket.example;

import static org.assertj.core.api.Assertions.assertThat;

import cn.com.dalbelia.pocket.support.excel.service.ExcelService;
import cn.com.dalbelia.pocket.support.mcached.multi.MultiMCacheManager;
import cn.com.dalbelia.pocket.support.redis.multi.MultiCacheManager;
import cn.com.dalbelia.pocket.support.trace.TraceContant;
import cn.com.dalbelia.pocket.support.trace.log.TraceLogFilter;
import cn.com.dalbelia.pocket.support.utils.properties.UtilsProperties;

import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.google.code.ssm.Cache;

import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cache.CacheManager;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpHeaders;
import org.springframework.transaction.interceptor.TransactionInterceptor;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ExampleApplicationTest {

    @Test
    void everyPartStartsAndRequestsAreTraced(@Autowired ApplicationContext context, @Autowired TestRestTemplate rest) {
        for (Class<?> type : new Class<?>[]{RedissonClient.class, Cache.class, MybatisPlusInterceptor.class, ExcelService.class,
                UtilsProperties.class}) {
            assertThat(context.getBeanNamesForType(type)).as(type.getName()).hasSize(1);
        }
        assertThat(context.getBean("txAdvice")).isInstanceOf(TransactionInterceptor.class);
        assertThat(context.getBean(CacheManager.class)).isInstanceOf(MultiCacheManager.class);
        assertThat(context.getBean("multiMCacheManager")).isInstanceOf(MultiMCacheManager.class);
        assertThat(context.getBeansOfType(FilterRegistrationBean.class).values())
                .anyMatch(registration -> registration.getFilter() instanceof TraceLogFilter);
        assertThat(context.getBean(UtilsProperties.class).getPocket().getServerRoot()).isEqualTo("http://127.0.0.1:8090");

        HttpHeaders headers = rest.getForEntity("/any/path", String.class).getHeaders();
        assertThat(headers.getFirst(TraceContant.TRACE_ID)).isNotBlank();
        assertThat(headers.getFirst(TraceContant.POD_ID)).isNotBlank();
    }
}
