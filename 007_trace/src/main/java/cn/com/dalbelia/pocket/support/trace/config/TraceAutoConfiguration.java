/*
 * Spring configuration that binds the trace properties and registers the trace logging filter as a
 * servlet filter.
 */
package cn.com.dalbelia.pocket.support.trace.config;

import cn.com.dalbelia.pocket.support.trace.log.TraceLogFilter;
import cn.com.dalbelia.pocket.support.trace.properties.PocketTraceProperties;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties({PocketTraceProperties.class})
public class TraceAutoConfiguration {

  @Bean
  FilterRegistrationBean<TraceLogFilter> traceLogFilter(PocketTraceProperties traceProperties) {

    TraceLogFilter filter = new TraceLogFilter(traceProperties);
    FilterRegistrationBean<TraceLogFilter> registration = new FilterRegistrationBean<>(filter);
    // The URL patterns and the filter order come from the properties, so configuration decides
    // which paths are traced and where the filter sits in the chain.
    registration.setUrlPatterns(traceProperties.getUrlPattrens());
    registration.setOrder(traceProperties.getFilterOrder());
    registration.setName(filter.getFilterName());
    // Async support lets the filter take part in async request dispatch rather than being skipped
    // for it.
    registration.setAsyncSupported(true);

    return registration;
  }
}
