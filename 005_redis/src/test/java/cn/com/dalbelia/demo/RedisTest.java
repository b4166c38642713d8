/*
 * Runs the Redis support against a Redis server through Redisson: Spring Data access over
 * Redisson's connection factory, RedisService's values, null markers and topics, two lockers whose
 * methods take their arguments in different orders, the two-level MultiCache driven by
 * RedisTestApplication.PriceService, and IPLimit through MockMvc. The helpers whileHeld and
 * outlivingTheLease start a second thread and coordinate it with CountDownLatches, so each lock
 * conflict happens at a known point rather than by timing luck. Each helper releases and joins its
 * thread in finally, so a failed check never leaves a lock held for the next test.
 */
package cn.com.dalbelia.demo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import cn.com.dalbelia.demo.RedisTestApplication.PriceService;
import cn.com.dalbelia.pocket.support.core.error.CommonErrCode;
import cn.com.dalbelia.pocket.support.core.ext.AcquiredLockWorker;
import cn.com.dalbelia.pocket.support.redis.RedisLocker;
import cn.com.dalbelia.pocket.support.redis.RedisService;
import cn.com.dalbelia.pocket.support.redis.multi.MultiCache;
import cn.com.dalbelia.pocket.support.redis.multi.MultiCacheManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.redisson.spring.data.connection.RedissonConnectionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class RedisTest {
    @Autowired
    RedissonClient redisson;
    @Autowired
    RedisService redisService;
    @Autowired
    RedisLocker redisLocker;
    /**
     * Written out in full because it shares the simple name RedisLocker with the field above; its
     * methods take the worker first, then the key and the time.
     */
    @Autowired
    cn.com.dalbelia.pocket.support.redis.lock.RedisLocker lockRedisLocker;
    @Autowired
    PriceService priceService;
    @Autowired
    MultiCacheManager cacheManager;
    @Autowired
    KeyGenerator keyGenerator;
    @Autowired
    MockMvc mockMvc;

    @Test
    void springDataRedisWorksThroughRedisson(@Autowired StringRedisTemplate template, @Autowired RedisConnectionFactory factory) {
        // The connection factory is Redisson's, so the template and the Redisson client talk to
        // the same server.
        assertThat(factory).isInstanceOf(RedissonConnectionFactory.class);
        template.opsForValue().set("redistest:plain", "v");
        // Read with StringCodec because StringRedisTemplate stores the value as a plain string.
        assertThat(redisson.getBucket("redistest:plain", org.redisson.client.codec.StringCodec.INSTANCE).get()).isEqualTo("v");
    }

    @Test
    void redisServiceKeepsValuesNullMarkersAndTopics() throws Exception {
        // Cleared first, so leftovers from earlier runs cannot change the checks or the size
        // below.
        redisService.clear();
        redisService.put("tmp:a", "A");
        assertThat(redisService.get("tmp:a")).isEqualTo("A");
        // The cast picks the put overload that takes an Object key; a null value is kept as a
        // marker, so containsKey is true while get returns null.
        redisService.put((Object) "tmp:null", null);
        assertThat(redisService.containsKey("tmp:null")).isTrue();
        assertThat(redisService.get("tmp:null")).isNull();
        // "short" must run out within the 5-second wait below, while "keep" must still be there
        // when it is removed.
        redisService.fastPut("short", "S", 1);
        redisService.fastPut("keep", "K", 600);

        Map<Object, Object> map = new HashMap<>();
        map.put("tmp:b", "B");
        map.put("tmp:nothing", null);
        redisService.putAll(map);
        // Of the four keys asked for, three come back: the null-marked key with a null value, and
        // "missing" not at all.
        Map<Object, Object> all = redisService.getAll(new HashSet<>(Arrays.asList("tmp:a", "tmp:b", "tmp:nothing", "missing")));
        assertThat(all).containsEntry("tmp:a", "A").containsEntry("tmp:b", "B").containsEntry("tmp:nothing", null).hasSize(3);

        // fastRemove returns how many keys it removed, here 1.
        assertThat(redisService.fastRemove("tmp:b")).isEqualTo(1);
        // The pattern removes the remaining tmp: keys, the null marker among them.
        redisService.removeByRegex("*tmp:*");
        assertThat(redisService.containsKey("tmp:a") || redisService.containsKey("tmp:null")).isFalse();
        await().atMost(5, TimeUnit.SECONDS).until(() -> redisService.get("short") == null);
        // remove returns the value the key held.
        assertThat(redisService.remove((Object) "keep")).isEqualTo("K");
        redisService.put("left", "L");
        redisService.clear();
        assertThat(redisService.getCacheSize()).isZero();

        // Capacity 1 is enough for the single message; the listener adds it on Redisson's thread
        // and poll waits up to 5 seconds.
        BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        redisService.topic(":news").addListener(String.class, (channel, msg) -> received.add(msg));
        redisService.topic(":news").publish("hello");
        assertThat(received.poll(5, TimeUnit.SECONDS)).isEqualTo("hello");
    }

    /** Holds the lock on another thread, runs the check, then lets the holder go. */
    private void whileHeld(Function<AcquiredLockWorker<Object>, Object> take, Runnable check) throws Exception {
        // held tells the test thread that the holder has the lock; release tells the holder's
        // worker to return and give the lock back.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Thread holder = new Thread(() -> take.apply(() -> {
            held.countDown();
            try {
                // The wait is capped at 30 s, so a failing check cannot keep the holder thread
                // alive for ever.
                return release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return null;
            }
        }));
        holder.start();
        // Fails the test if the holder has not taken the lock within 10 s.
        assertThat(held.await(10, TimeUnit.SECONDS)).isTrue();
        try {
            check.run();
        } finally {
            // Released and joined in finally, so the lock is free before the next step even when
            // the check fails.
            release.countDown();
            holder.join();
        }
    }

    /** Runs the call, whose lease of 1 s ends during its work while another thread takes the lock through take. */
    private Object outlivingTheLease(Function<AcquiredLockWorker<Object>, Object> call, Function<AcquiredLockWorker<Object>, Object> take)
            throws Exception {
        // The call's worker starts the taker and waits until it holds the same key, which can only
        // happen after the call's 1-second lease has run out. The call's worker then returns
        // "done", so the result shows what the locker returns when the work outlives its lease.
        CountDownLatch taken = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Thread taker = new Thread(() -> take.apply(() -> {
            taken.countDown();
            // The taker keeps the lock until release is counted down.
            await().atMost(30, TimeUnit.SECONDS).until(() -> release.getCount() == 0);
            return null;
        }));
        try {
            return call.apply(() -> {
                taker.start();
                // Allows up to 10 s for the lease to lapse and the taker to get the lock.
                await().atMost(10, TimeUnit.SECONDS).until(() -> taken.getCount() == 0);
                return "done";
            });
        } finally {
            // The taker is let go and joined, so it has released the key before the next test.
            release.countDown();
            taker.join();
        }
    }

    @Test
    void redisLockerRunsWorkersUnderTheLock() throws Exception {
        // fairLock and blockRLock run their workers and return the workers' results.
        assertThat(redisLocker.fairLock("order", () -> "done")).isEqualTo("done");
        assertThat(redisLocker.blockRLock("order", 10, () -> "blocked")).isEqualTo("blocked");
        // While another thread holds "order", nonBlockRLock returns null without running its
        // worker; a different key is not affected, so locks are per key.
        whileHeld(worker -> redisLocker.nonBlockRLock("order", 30, worker), () -> {
            assertThat(redisLocker.nonBlockRLock("order", 10, () -> "ran")).isNull();
            assertThat(redisLocker.<Object>nonBlockRLock("other", 10, () -> "other")).isEqualTo("other");
        });
        // A fairLock that cannot get the held key fails with the SYSTEM_BUSY message instead of
        // running its worker.
        whileHeld(worker -> redisLocker.fairLock("fair", 30, worker), () -> assertThatThrownBy(
                () -> redisLocker.fairLock("fair", 1, 10, () -> "late")).hasMessage(CommonErrCode.SYSTEM_BUSY.getMsg()));
        assertThat(outlivingTheLease(worker -> redisLocker.nonBlockRLock("lease", 1, worker),
                worker -> redisLocker.blockRLock("lease", 30, worker))).isEqualTo("done");
    }

    @Test
    void lockRedisLockerRunsWorkersUnderTheLock() throws Exception {
        // Same checks as above with the worker first, then the key and the time.
        assertThat(lockRedisLocker.fairRLock(() -> "fair", "stock")).isEqualTo("fair");
        assertThat(lockRedisLocker.tryRLock(() -> "try", "stock", 10)).isEqualTo("try");
        whileHeld(worker -> lockRedisLocker.nonRLock(worker, "stock", 30), () -> {
            // A non-blocking call on the held key returns null and skips its worker.
            assertThat(lockRedisLocker.nonRLock(() -> "ran", "stock", 10)).isNull();
            // A blocking call whose wait is cut short fails with SYSTEM_BUSY.
            Thread waiter = Thread.currentThread();
            // Interrupts the test thread after 500 ms, while tryRLock is still waiting for the key
            // that the holder keeps.
            new Thread(() -> {
                LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(500));
                waiter.interrupt();
            }).start();
            assertThatThrownBy(() -> lockRedisLocker.tryRLock(() -> "late", "stock", 10)).hasMessage(CommonErrCode.SYSTEM_BUSY.getMsg());
        });
        assertThat(outlivingTheLease(worker -> lockRedisLocker.nonRLock(worker, "lease", 1),
                worker -> lockRedisLocker.tryRLock(worker, "lease", 30))).isEqualTo("done");
    }

    @Test
    void cacheableResultsComeFromBothLevelsUntilEvicted() throws Exception {
        String item = "apple" + System.nanoTime();
        PriceService target = AopTestUtils.getTargetObject(priceService);
        // Built with the same generator, target and method as the @Cacheable call, so the test can
        // find the entries and evict them by the exact key.
        Object key = keyGenerator.generate(target, PriceService.class.getMethod("price", String.class), item);
        assertThat(priceService.price(item)).isEqualTo(priceService.price(item));
        assertThat(target.computed).hasValue(1);
        MultiCache cache = (MultiCache) cacheManager.getCache("autopocket");
        // Both levels hold an entry after the two calls.
        assertThat(cache.getFirstCache().get(key)).isNotNull();
        assertThat(cache.getSecondaryCache().get(key)).isNotNull();

        // The secondary level is empty at once; the first level is polled for up to 5 s before it
        // is expected to be empty too.
        priceService.evict(key);
        assertThat(cache.getSecondaryCache().get(key)).isNull();
        await().atMost(5, TimeUnit.SECONDS).until(() -> cache.getFirstCache().get(key) == null);
        // After eviction the price is computed a second time, so the counter in the result is 2.
        assertThat(priceService.price(item)).endsWith(":2");

        // Restored in finally, because the manager is shared by the whole test context.
        cacheManager.allowNullValues(false);
        try {
            assertThat(((MultiCache) cacheManager.getCache("autopocket")).isAllowNullValues()).isFalse();
        } finally {
            cacheManager.allowNullValues(true);
        }
    }

    @Test
    void ipLimitRefusesTheThirdCallOfAMethodWithinTheWindow() throws Exception {
        // Deletes the limit counters left by earlier runs, so only this test's calls count.
        redisson.getKeys().deleteByPattern("*request_limit_*");
        // Two calls to /a and one to /b all pass, so each method has its own count.
        for (String path : new String[]{"/a", "/a", "/b"}) {
            mockMvc.perform(get(path)).andExpect(content().string(path.substring(1)));
        }
        // The third call to /a in the window goes over the count of 2, and its SYSTEM_BUSY error
        // reaches the caller as the root cause of what MockMvc throws.
        assertThatThrownBy(() -> mockMvc.perform(get("/a"))).hasRootCauseMessage(CommonErrCode.SYSTEM_BUSY.getMsg());
    }
}
