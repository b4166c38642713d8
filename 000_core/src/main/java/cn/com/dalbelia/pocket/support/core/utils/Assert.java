/*
 * Static checks that throw an unchecked BusinessException on failure, carrying either the message
 * of an ErrCode or a text given by the caller.
 */
package cn.com.dalbelia.pocket.support.core.utils;

import cn.com.dalbelia.pocket.support.core.error.ErrCode;
import cn.com.dalbelia.pocket.support.core.exception.BusinessException;

import java.util.Collection;

/**
 * 断言，失败时抛出 BusinessException
 */
public class Assert {

    public static void notEmpty(Collection<?> collection, ErrCode errCode) {
        // Null counts as empty, so a missing collection fails the same way as one with no
        // elements.
        if (collection == null || collection.isEmpty()) {
            fail(errCode);
        }
    }

    public static void fail(ErrCode errCode) {
        throw new BusinessException(errCode.getMsg());
    }

    /**
     * Passes when a is greater than b.
     */
    public static void gt(long a, long b, String message) {
        // Equal values fail: gt(5, 5, m) throws, while gt(6, 5, m) passes.
        if (a <= b) {
            throw new BusinessException(message);
        }
    }
}
