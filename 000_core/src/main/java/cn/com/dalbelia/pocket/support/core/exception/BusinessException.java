package cn.com.dalbelia.pocket.support.core.exception;

/**
 * Thrown by a failed {@link cn.com.dalbelia.pocket.support.core.utils.Assert}; carries the message
 * reported to the caller.
 */
public class BusinessException extends RuntimeException {

    public BusinessException(String message) {
        super(message);
    }
}
