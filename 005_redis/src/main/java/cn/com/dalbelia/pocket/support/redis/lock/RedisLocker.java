package cn.com.dalbelia.pocket.support.redis.lock;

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
 * 基于Redisson的分布式锁
 */
@Component
public class RedisLocker {


    private static final Logger log = LoggerFactory.getLogger(RedisLocker.class);

    private final String LOCKER_PREFIX ;

    private final RedissonClient redissonClient;

    public RedisLocker(RedissonClient redissonClient,RedissonProperties redissonProperties) {
        this.redissonClient = redissonClient;
        // For example, instance "app" and lock "order" give the key "lock:app:order".
        this.LOCKER_PREFIX =  "lock:" + redissonProperties.getAppName() + ":";
    }

    /**
     * <p>
     * 使用公平锁, 默认等待时间、释放时间
     * </p>
     *
     * @param lockedCallback 回调
     * @param lockName       lockName
     */
    public <T> T fairRLock(AcquiredLockWorker<T> lockedCallback, String lockName) {
        // Default lease is 100 seconds, since lock() uses TimeUnit.SECONDS.
        return fairRLock(lockedCallback, lockName, 100);
    }

    /**
     * <p>
     * 使用非阻塞锁
     * </p>
     *
     * @param lockedCallback 回调
     * @param lockName       lockName
     * @param releaseTime    释放时间
     */
    public <T> T nonRLock(AcquiredLockWorker<T> lockedCallback, String lockName, int releaseTime) {
        // 获得锁
        RLock lock = redissonClient.getLock(LOCKER_PREFIX + lockName);
        // Wait time 0: a busy lock makes this return null at once without running the callback or
        // reporting an error.
        return lock(lockedCallback, 0, releaseTime, lock);
    }

    /**
     * <p>
     * 使用普通锁, 默认等待时间
     * </p>
     *
     * @param lockedCallback 回调
     * @param lockName       lockName
     * @param releaseTime    释放时间
     */
    public <T> T tryRLock(AcquiredLockWorker<T> lockedCallback, String lockName, int releaseTime) {
        // 获得锁
        RLock lock = redissonClient.getLock(LOCKER_PREFIX + lockName);
        // Waits up to 100 seconds before giving up.
        return lock(lockedCallback, 100, releaseTime, lock);
    }

    /**
     * <p>
     * 使用公平锁, 默认等待时间
     * </p>
     *
     * @param lockedCallback 回调
     * @param lockName       lockName
     * @param releaseTime    释放时间
     */
    public <T> T fairRLock(AcquiredLockWorker<T> lockedCallback, String lockName, int releaseTime) {
        // 获得锁
        RLock lock = redissonClient.getFairLock(LOCKER_PREFIX + lockName);
        return lock(lockedCallback, 100, releaseTime, lock);
    }

    /**
     * <p>
     * 获得锁
     * </p>
     *
     * @param lockedCallback 回调
     * @param waitTime       等待时间
     * @param releaseTime    释放时间
     * @param lock           RLock
     */
    private <T> T lock(AcquiredLockWorker<T> lockedCallback, int waitTime, int releaseTime, RLock lock) {
        boolean flag = false;
        try {
            // Both times are in seconds; after releaseTime the lock frees itself even if the
            // callback is still running.
            flag = lock.tryLock(waitTime, releaseTime, TimeUnit.SECONDS);
            if (flag) {
                return lockedCallback.invokeAfterLockAcquire();
            } else {
                // Only waiting callers get SYSTEM_BUSY; nonRLock falls through to return null.
                if (waitTime > 0) {

                    log.warn("LOCK_TIMEOUT.getMsg()");
                    Assert.fail(CommonErrCode.SYSTEM_BUSY);
                }
            }
        } catch (InterruptedException e) {
            log.error("LOCK_EXECUTE_INTERRUPT.getMsg()", e);
            Assert.fail(CommonErrCode.SYSTEM_BUSY);
            return null;
        } finally {
            // Unlocks only when acquired and still held, so neither a failed attempt nor a lease
            // that ran out releases a lock held by someone else; runs whether the callback returns
            // or throws.
            if (flag && lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        // Null here also means the callback never ran, which callers cannot tell apart from a
        // callback that returned null.
        return null;
    }

}
