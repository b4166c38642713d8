/*
 * Declares a method-level annotation that carries a count, kept at runtime so it can be read by
 * reflection, and marked with Spring's highest-precedence order.
 */
package cn.com.dalbelia.pocket.retrofit.intercepts;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

@Documented
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Order(Ordered.HIGHEST_PRECEDENCE)
public @interface RetryRequest {

    // Defaults to 3 when the annotation omits an explicit value.
    int times() default 3;
}
