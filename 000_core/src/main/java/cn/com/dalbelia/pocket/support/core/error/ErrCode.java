package cn.com.dalbelia.pocket.support.core.error;

/**
 * An error with the message reported to the caller.
 */
public interface ErrCode {

    String getMsg();
}
