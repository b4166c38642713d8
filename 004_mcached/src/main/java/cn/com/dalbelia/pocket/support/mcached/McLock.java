/*
 * Guards a piece of work with a memcached entry used as a distributed lock. lock stores a random
 * token under the key with add and runs the worker only if that store succeeded. A finally block
 * then deletes the key only when it still holds the same token, so an entry placed by another
 * caller after expiry is left alone. tryLock and freeLock log cache errors and report false
 * instead of throwing.
 */
package cn.com.dalbelia.pocket.support.mcached;

import cn.com.dalbelia.pocket.support.core.ext.AcquiredLockWorker;
import cn.com.dalbelia.pocket.support.core.utils.Assert;
import cn.hutool.core.util.RandomUtil;

import com.google.code.ssm.Cache;
import com.google.code.ssm.api.format.SerializationType;
import com.google.code.ssm.providers.CacheException;

import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 类描述：
 * 分布式锁
 *
 */
@Component
public class McLock {
    private static final Logger log = LoggerFactory.getLogger(McLock.class);
    @Autowired
    Cache cache;
    /**
     * The same type is used for add and get, so the stored token can be read back and compared.
     */
    private SerializationType serializationType = SerializationType.PROVIDER;

    /**
     * 当前工作线程尝试加锁
     *
     * @param key
     * @param value
     * @param seconds
     * @return
     */
    public boolean tryLock(String key, Object value, int seconds) {
        boolean flag = false;
        try {
            // add stores only when the key is absent, so true means this caller holds the lock for
            // the given seconds; a timeout or cache error counts as not acquired.
            flag = cache.add(key, seconds, value, serializationType);
        } catch (TimeoutException | CacheException e) {
            log.error("Mclock.tryLock error,lock-key:{} ", key, e);
        }
        return flag;
    }

    public boolean freeLock(String key) {
        boolean flag = false;
        try {
            flag = cache.delete(key);
        } catch (TimeoutException | CacheException e) {
            log.error("Mclock.freelock error,lock-key:{} ", key, e);
        }
        return flag;
    }

    /**
     * 分布式锁执行体
     *
     * @param key
     * @param lockTime
     * @param worker
     * @return
     */
    public <T> T lock(String key, int lockTime, AcquiredLockWorker<T> worker) {
        boolean lockFlag = false;
        // Long keys are rejected before any cache call; the message gives 249 characters as the
        // limit.
        Assert.gt(249, key.length(), "The Mclock-key length cannot exceed 249 characters");
        // Six random characters mark this caller's entry, checked again before release.
        String randCode = RandomUtil.randomString(6);
        try {
            lockFlag = tryLock(key, randCode, lockTime);
            if (lockFlag) {
                return worker.invokeAfterLockAcquire();
            }
            log.info("Mclock.lock exec duplicated,lock-key:{} ", key);
            // Another holder has the key, so the worker is skipped and null returned.
            return null;
        } finally {
            try {
                // Runs even when the worker throws; the token check keeps this call from deleting
                // a lock that expired and was taken by someone else.
                if (lockFlag && randCode.equals(cache.get(key, serializationType))) {
                    freeLock(key);
                }
            } catch (TimeoutException | CacheException e) {
                log.warn("Memcached.get failed: ", e);
            }
        }
    }
}
