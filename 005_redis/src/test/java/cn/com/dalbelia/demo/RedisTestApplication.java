/*
 * Spring Boot application for RedisTest: a caching price service whose counter shows real
 * computations, and two endpoints that IPLimit allows twice each within its window.
 */
package cn.com.dalbelia.demo;

import cn.com.dalbelia.pocket.support.redis.limit.IPLimit;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@SpringBootApplication
public class RedisTestApplication {

    @Service
    public static class PriceService {
        final AtomicInteger computed = new AtomicInteger();

        /**
         * Uses the bean named "keyGenerator", the same one RedisTest injects to rebuild the key.
         */
        @Cacheable(cacheNames = "autopocket", keyGenerator = "keyGenerator")
        public String price(String item) {
            return item + ":" + computed.incrementAndGet();
        }

        /** PocketKeyGenerator keys hold the method name, so the price key is passed in. */
        @CacheEvict(cacheNames = "autopocket", key = "#key")
        public void evict(Object key) {
        }
    }

    @RestController
    public static class LimitedController {
        /**
         * A third call from the same address within the time window is refused, as RedisTest
         * checks.
         */
        @IPLimit(count = 2, time = 60000)
        @GetMapping("/a")
        public String a() {
            return "a";
        }

        @IPLimit(count = 2, time = 60000)
        @GetMapping("/b")
        public String b() {
            return "b";
        }
    }
}
