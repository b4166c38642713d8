/*
 * General error codes; each constant's message is what Assert.fail passes to the BusinessException
 * it throws.
 */
package cn.com.dalbelia.pocket.support.core.error;

/**
 * 通用错误码
 */
public enum CommonErrCode implements ErrCode {

    SYSTEM_BUSY("系统繁忙，请稍后再试");

    private final String msg;

    CommonErrCode(String msg) {
        this.msg = msg;
    }

    @Override
    public String getMsg() {
        return msg;
    }
}
