package cn.com.dalbelia.pocket.support.core.ext;

/**
 * The work done while a lock is held.
 */
@FunctionalInterface
public interface AcquiredLockWorker<T> {

    T invokeAfterLockAcquire();
}
