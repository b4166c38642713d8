package cn.com.dalbelia.pocket.retrofit.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * Kept at runtime and meta-annotated with Component, so Spring component scanning also picks up
 * each annotated type as a bean.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Component
public @interface RetrofitService {

    /**
     * The default service name.
     */
    String value() default "default";

    /**
     * The spring bean name.
     */
    String name() default "";

    /**
     * Name of the {@link Retrofit} which the {@link Retrofit} for this service will use.
     */
    String retrofit() default "";
}
