/*
 * Binds settings under the "pocket.trace" prefix into a bean with Lombok accessors; the nested
 * Access group is a final instance, so only its own setters change it.
 */
package cn.com.dalbelia.pocket.support.trace.properties;

import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.Ordered;

@ConfigurationProperties(prefix = "pocket.trace")
@Data
public class PocketTraceProperties {
    /**
     * Integer.MIN_VALUE + 1: lower values sort earlier in Spring ordering.
     */
    private int filterOrder = Ordered.HIGHEST_PRECEDENCE + 1;
    private List<String> urlPattrens = Collections.singletonList("/*");
    private final Access access = new Access();
    @Getter
    @Setter
    public static class Access {
        /**
         * Both Access flags default to off.
         */
        private boolean enable = false;
        private boolean includeRequestInfo = false;
    }
}
