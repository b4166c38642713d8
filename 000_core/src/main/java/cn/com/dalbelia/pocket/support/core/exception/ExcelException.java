/*
 * Unchecked exception for bad import data; its message is reported as given.
 */
package cn.com.dalbelia.pocket.support.core.exception;

/**
 * Excel 导入数据异常
 */
public class ExcelException extends RuntimeException {

    public ExcelException(String message) {
        super(message);
    }
}
