/*
 * Error codes for Excel import and export; each constant holds the message reported to the caller,
 * and the Excel tests compare thrown messages against these texts.
 */
package cn.com.dalbelia.pocket.support.core.error;

/**
 * Excel 导入导出错误码
 */
public enum ExcelErrCode implements ErrCode {

    EXPORT_DATA_EMPTY("导出数据为空"),
    EXPORT_FAILED("导出Excel失败"),
    IMPORT_TEMPLATE_ERR("下载导入模板失败"),
    IMPORT_FAILED("导入Excel失败"),
    IMPORT_ANALYSIS_ERR("解析Excel失败");

    private final String msg;

    ExcelErrCode(String msg) {
        this.msg = msg;
    }

    @Override
    public String getMsg() {
        return msg;
    }
}
