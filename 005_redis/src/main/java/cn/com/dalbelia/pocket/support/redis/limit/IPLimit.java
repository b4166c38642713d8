/*
 * Marks a controller method for rate limiting per client address: at most count calls per time
 * window, in milliseconds, which the limiting aspect reads at runtime.
 */
package cn.com.dalbelia.pocket.support.redis.limit;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

/**
 * 基于IP的限流注解
 *
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
@Order(Ordered.HIGHEST_PRECEDENCE)
public @interface IPLimit {

    int count() default Integer.MAX_VALUE;

    long time() default 60000;
}
