/*
 * Builds one shared cell style of 10-point, non-bold, centered text without wrapping or fill, and
 * wraps it in a HorizontalCellStyleStrategy that ExcelService registers on every sheet it writes.
 */
package cn.com.dalbelia.pocket.support.excel.util;

import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.metadata.style.WriteFont;
import com.alibaba.excel.write.style.HorizontalCellStyleStrategy;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.springframework.core.annotation.Order;

/**
 * 该工具类，限制excel样式
 */
public class ExcelStyleUtil {

    @Order(1)
    public static class CustomCellStyleStrategy extends HorizontalCellStyleStrategy {

        /**
         * Only forwards both styles to HorizontalCellStyleStrategy and adds no behaviour of its
         * own.
         */
        public CustomCellStyleStrategy(WriteCellStyle headWriteCellStyle, WriteCellStyle contentWriteCellStyle) {
            super(headWriteCellStyle, contentWriteCellStyle);
        }

    }

    /**
     * 获取默认样式
     *
     * @return 表头与内容共用的默认样式策略
     */
    public static HorizontalCellStyleStrategy getDefaultStyle(){
        //设置单元格样式, 表头与内容共用
        WriteCellStyle cellStyle = new WriteCellStyle();
        cellStyle.setFillForegroundColor(IndexedColors.WHITE1.getIndex());
        cellStyle.setWrapped(false);
        cellStyle.setHorizontalAlignment(HorizontalAlignment.CENTER);
        cellStyle.setFillPatternType(FillPatternType.NO_FILL);
        WriteFont font = new WriteFont();
        font.setFontName("微软雅黑");
        font.setFontHeightInPoints((short) 10);
        font.setBold(false);
        cellStyle.setWriteFont(font);

        // The same WriteCellStyle object is passed for head and content, so the header row looks
        // exactly like data rows and changing one changes both.
        return new CustomCellStyleStrategy(cellStyle, cellStyle);
    }


}
