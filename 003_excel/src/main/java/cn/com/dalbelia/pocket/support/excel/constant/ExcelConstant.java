/*
 * Fixed values for Excel downloads and the number of rows saved per import batch.
 */
package cn.com.dalbelia.pocket.support.excel.constant;

/**
 * Excel常量
 */
public class ExcelConstant {

    public static final String CONTENT_TYPE = "application/vnd.ms-excel;charset=utf-8";

    public static final String HEADER_VALUE_PRIFIX = "attachment;filename=";

    /**
     * 批量保存条数
     */
    public static final int BATCH_COUNT = 1000;
}
