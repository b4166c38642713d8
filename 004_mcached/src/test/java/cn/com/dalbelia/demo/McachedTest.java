/*
 * Boots a Spring context from this class and exercises the memcached support: McLock's key locks,
 * the two-level MultiMCached cache reached through Spring's cache annotations on the nested
 * PriceService, and the MyBatis cache MybatisMcCache. Each test builds its keys with a
 * System.nanoTime() suffix, so entries left in memcached by earlier runs cannot match.
 * PriceService is called through its Spring proxy, so a cache hit never reaches the method body,
 * and its counter shows how many calls were really computed.
 */
package cn.com.dalbelia.demo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.com.dalbelia.pocket.support.core.exception.BusinessException;
import cn.com.dalbelia.pocket.support.mcached.McLock;
import cn.com.dalbelia.pocket.support.mcached.MybatisMcCache;
import cn.com.dalbelia.pocket.support.mcached.multi.MultiMCacheManager;
import cn.com.dalbelia.pocket.support.mcached.multi.MultiMCached;
import cn.hutool.core.util.StrUtil;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ibatis.cache.CacheKey;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.test.util.AopTestUtils;

@SpringBootTest
@SpringBootApplication
class McachedTest {
    @Autowired
    McLock mcLock;
    @Autowired
    PriceService priceService;
    @Autowired
    ApplicationContext context;

    @Service
    public static class PriceService {
        /**
         * Raised once per call that reaches the method body, so after two equal calls a value of 1
         * means the second came from the cache.
         */
        final AtomicInteger computed = new AtomicInteger();

        /** The memcached manager is the application's only one, so it is the default. */
        @Cacheable(cacheNames = "autopocket")
        public String price(String item) {
            // Appending the counter makes each fresh computation visible in the result: ":1" for
            // the first, ":2" after an eviction.
            return item + ":" + computed.incrementAndGet();
        }

        /**
         * Names the manager explicitly while price uses the default one; the test checks that both
         * act on the same "autopocket" cache of multiMCacheManager.
         */
        @CacheEvict(cacheNames = "autopocket", cacheManager = "multiMCacheManager")
        public void evict(String item) {
        }
    }

    @Test
    void mcLockRunsTheWorkerOnlyWhileTheKeyIsFree() {
        String key = "order" + System.nanoTime();
        AtomicInteger nestedRuns = new AtomicInteger();
        // The outer worker runs under the lock on key and returns its result through lock.
        String result = mcLock.lock(key, 10, () -> {
            // A second lock on a key that is still held returns null and does not run its worker,
            // which is why nestedRuns stays 0.
            assertThat(mcLock.<Object>lock(key, 10, nestedRuns::incrementAndGet)).isNull();
            return "done";
        });
        assertThat(result).isEqualTo("done");
        assertThat(nestedRuns).hasValue(0);
        // Once the outer call has returned, the key is free again and a new lock runs its worker.
        assertThat(mcLock.lock(key, 10, () -> "again")).isEqualTo("again");

        // tryLock succeeds once, fails while held, and after freeLock returns true the key can be
        // taken again.
        assertThat(mcLock.tryLock(key, "v", 10)).isTrue();
        assertThat(mcLock.tryLock(key, "v", 10)).isFalse();
        assertThat(mcLock.freeLock(key)).isTrue();
        assertThat(mcLock.tryLock(key, "v", 10)).isTrue();
        // Freed so the key is not left held after the test.
        mcLock.freeLock(key);

        // A 249-character key is refused with a BusinessException whose message holds that length.
        assertThatThrownBy(() -> mcLock.lock(StrUtil.repeat('k', 249), 10, () -> "long"))
                .isInstanceOf(BusinessException.class).hasMessageContaining("249");
    }

    @Test
    void cacheableResultsComeFromCaffeineAndMemcachedUntilEvicted() {
        String item = "apple" + System.nanoTime();
        assertThat(priceService.price(item)).isEqualTo(priceService.price(item));
        // The counter is read on the target behind the proxy, because the proxy's own field is not
        // the one the method raises.
        assertThat(AopTestUtils.<PriceService>getTargetObject(priceService).computed).hasValue(1);
        MultiMCached cache = (MultiMCached) context.getBean("multiMCacheManager", CacheManager.class).getCache("autopocket");
        assertThat(cache.getFirstCache().get(item)).isNotNull();
        // The secondary level holds the plain computed value, so ":1" ties it to the single
        // computation.
        assertThat(cache.getSecondaryCache().get(item).get()).isEqualTo(item + ":1");

        // Eviction clears both levels, so the next price call computes again and returns ":2".
        priceService.evict(item);
        assertThat(cache.getFirstCache().get(item)).isNull();
        assertThat(cache.getSecondaryCache().get(item)).isNull();
        assertThat(priceService.price(item)).isEqualTo(item + ":2");

        // A miss leaves nothing behind: a value another node stores later is read.
        String later = "pear" + System.nanoTime();
        assertThat(cache.get(later)).isNull();
        cache.getSecondaryCache().put(later, "stored");
        assertThat(cache.get(later).get()).isEqualTo("stored");

        MultiMCacheManager manager = context.getBean("multiMCacheManager", MultiMCacheManager.class);
        // The manager is shared by the whole test context, so the flag is set back to true in
        // finally; the check reads it from the cache the manager hands out.
        manager.allowNullValues(false);
        try {
            assertThat(((MultiMCached) manager.getCache("autopocket")).isAllowNullValues()).isFalse();
        } finally {
            manager.allowNullValues(true);
        }
    }

    @Test
    void mybatisCacheKeepsEntriesInMemcached() {
        // Built from a statement id, offset 0, limit Integer.MAX_VALUE, the SQL and its parameter,
        // the parts a MyBatis query key is made of.
        CacheKey key = new CacheKey(new Object[]{"demo.UserMapper.selectById", 0, Integer.MAX_VALUE, "select * from user where id = ?", 1});
        MybatisMcCache users = new MybatisMcCache("demo.UserMapper");
        users.putObject(key, Collections.singletonList("alice"));
        // Another instance of the namespace, as another application node would have, reads the same entry.
        MybatisMcCache sameNamespace = new MybatisMcCache("demo.UserMapper");
        // A separate instance reads the entry, so entries live in memcached and not in the
        // instance.
        assertThat(sameNamespace.getObject(key)).isEqualTo(Collections.singletonList("alice"));
        // The same key under another namespace misses, so the namespace is part of the stored key.
        assertThat(new MybatisMcCache("demo.OrderMapper").getObject(key)).isNull();
        // removeObject returns the value it removed, after which the first instance misses as
        // well.
        assertThat(sameNamespace.removeObject(key)).isEqualTo(Collections.singletonList("alice"));
        assertThat(users.getObject(key)).isNull();

        users.putObject(key, Collections.singletonList("bob"));
        // clear drops the namespace's entries for every instance, including the one that did not
        // write them.
        users.clear();
        assertThat(sameNamespace.getObject(key)).isNull();
    }
}
