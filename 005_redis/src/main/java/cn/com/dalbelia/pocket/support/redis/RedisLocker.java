package cn.com.dalbelia.pocket.support.redis;

import cn.com.dalbelia.pocket.support.core.error.CommonErrCode;
import cn.com.dalbelia.pocket.support.core.ext.AcquiredLockWorker;
import cn.com.dalbelia.pocket.support.core.utils.Assert;
import cn.com.dalbelia.pocket.support.redis.properties.RedissonProperties;

import java.util.concurrent.TimeUnit;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 加锁执行器。
 */
@Component
public class RedisLocker {
    private static final Logger log = LoggerFactory.getLogger(RedisLocker.class);
    private final String LOCKER_PREFIX;
    private final RedissonClient redissonClient;

    public RedisLocker(RedissonClient redissonClient, RedissonProperties redissonProperties) {
        this.redissonClient = redissonClient;
        // Lock keys look like "<appName>:locks:<key>", so equal keys in different apps do not
        // collide.
        this.LOCKER_PREFIX = redissonProperties.getAppName() + ":locks:";
    }


    /**
     * 阻塞公平锁 实际锁超时第一次尝试的默认时间
     *
     * @param key    key
     * @param worker execute
     * @return execute result
     */
    public <T> T fairLock(String key, AcquiredLockWorker<T> worker) {
        //默认锁持有时间
        int lockTime = 100;
        // Both wait and lease default to 100 seconds.
        return fairLock(key, lockTime, worker);
    }


    /**
     * 阻塞公平锁
     *
     * @param key      k
     * @param lockTime 无回应释放锁时间
     * @param worker   任务
     * @return t
     */
    public <T> T fairLock(String key, int lockTime, AcquiredLockWorker<T> worker) {
        //默认锁等待时间
        int waitTime = 100;
        return fairLock(key, waitTime, lockTime, worker);
    }


    /**
     * 阻塞公平锁
     *
     * @param key      锁name
     * @param waitTime 锁等待时间，秒
     * @param lockTime 最大允许业务执行时间
     * @param worker   任务
     * @return 执行结果
     */
    public <T> T fairLock(String key, int waitTime, int lockTime, AcquiredLockWorker<T> worker) {
        RLock lock = redissonClient.getFairLock(LOCKER_PREFIX + key);
        return lock(waitTime, lockTime, lock, worker);
    }

    /**
     * 非阻塞
     *
     * @param key      锁name
     * @param lockTime lockTime
     * @param worker   执行任务
     * @return 执行结果
     */
    @SuppressWarnings("all")
    public <T> T nonBlockRLock(String key, int lockTime, AcquiredLockWorker<T> worker) {
        RLock lock = redissonClient.getLock(LOCKER_PREFIX + key);
        // A negative wait means tryLock makes one attempt and does not wait.
        int waitTime = -1;
        return lock(waitTime, lockTime, lock, worker);
    }

    /**
     * 阻塞
     *
     * @param key      锁name
     * @param lockTime lockTime
     * @param worker   执行任务
     * @return 执行结果
     */
    public <T> T blockRLock(String key, int lockTime, AcquiredLockWorker<T> worker) {
        RLock lock = redissonClient.getLock(LOCKER_PREFIX + key);
        int waitTime = 100;
        return lock(waitTime, lockTime, lock, worker);
    }

    /**
     * @param worker   执行任务
     * @param lock     锁对象
     * @param lockTime 最大运行任务时间，秒
     * @param <T>      执行返回
     * @return 执行结果
     */
    private <T> T lock(int waitTime, int lockTime, RLock lock, AcquiredLockWorker<T> worker) {
        boolean flag = false;
        try {
            //单位固定 秒
            flag = lock.tryLock(waitTime, lockTime, TimeUnit.SECONDS);
            if (flag) {
                return worker.invokeAfterLockAcquire();
            } else {
                // Only a blocking call reports SYSTEM_BUSY. With a non-positive wait, a busy lock
                // returns null without running the worker.
                if (waitTime > 0) {
                    log.warn("The lock wait is over, but that task is not complete");
                    Assert.fail(CommonErrCode.SYSTEM_BUSY);
                }
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting is reported as SYSTEM_BUSY.
            log.warn("LOCK_EXECUTE_INTERRUPT", e);
            //业务超时中断 业务错误
            Assert.fail(CommonErrCode.SYSTEM_BUSY);
            return null;
        } finally {
            if (flag) {
                // Unlock only what this call acquired. The check covers a lease that already ran
                // out during the work, whether or not another client holds the lock now.
                if (lock.isHeldByCurrentThread()) {
                    lock.unlock();
                }
            }
        }
        return null;
    }
}
