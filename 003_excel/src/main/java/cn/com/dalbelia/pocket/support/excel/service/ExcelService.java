/*
 * Streams model lists or a one-row template as XLS or XLSX attachments into the servlet response,
 * and reads uploaded workbooks row by row into a BaseImportListener. The public methods only pick
 * the format. The private export and downloadTemplate set the content type and Content-Disposition
 * header before writing to the output stream. Failures are logged and reported through Assert.fail
 * with an ExcelErrCode.
 */
package cn.com.dalbelia.pocket.support.excel.service;

import cn.com.dalbelia.pocket.support.core.error.ExcelErrCode;
import cn.com.dalbelia.pocket.support.core.utils.Assert;
import cn.com.dalbelia.pocket.support.excel.BaseImportListener;
import cn.com.dalbelia.pocket.support.excel.constant.ExcelConstant;
import cn.com.dalbelia.pocket.support.excel.util.ExcelStyleUtil;
import cn.hutool.http.Header;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.exception.ExcelAnalysisException;
import com.alibaba.excel.support.ExcelTypeEnum;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Excel 导出、模板下载与导入服务
 */
@Service
public class ExcelService {

    private static final Logger log = LoggerFactory.getLogger(ExcelService.class);

    /**
     * 支持 XLS、XLSX
     *
     * @param typeEnum 文件格式
     * @param fileName 文件名称
     * @param dataList 数据列表
     * @param response http返回对象
     */
    private void export(ExcelTypeEnum typeEnum, String fileName, List<?> dataList, HttpServletResponse response) {
        // The list must be non-empty because the header and columns come from the class of its
        // first element, so all elements are expected to share that class.
        Assert.notEmpty(dataList, ExcelErrCode.EXPORT_DATA_EMPTY);
        try {
            // The file name gets the format's suffix and is URL-encoded as UTF-8 so non-ASCII
            // names survive the header; URLEncoder turns spaces into '+'.
            String encFileName = URLEncoder.encode(fileName + typeEnum.getValue(), "UTF-8");
            response.setContentType(ExcelConstant.CONTENT_TYPE);
            // Headers are set before anything is written to the output stream, since they can no
            // longer change once the response is committed.
            response.setHeader(Header.CONTENT_DISPOSITION.getValue(), ExcelConstant.HEADER_VALUE_PRIFIX + encFileName);
            // The sheet is named after fileName, and every cell gets the shared default style.
            EasyExcel.write(response.getOutputStream(), dataList.get(0).getClass()).excelType(typeEnum).sheet(fileName)
                    .registerWriteHandler(ExcelStyleUtil.getDefaultStyle())
                    .doWrite(dataList);
        } catch (IOException e) {
            log.error(ExcelErrCode.EXPORT_FAILED.getMsg(), e);
            Assert.fail(ExcelErrCode.EXPORT_FAILED);
        }
    }

    /**
     * 出 xlsx 格式 Excel
     *
     * @param fileName 文件名称
     * @param dataList 数据列表
     * @param response http返回对象，保证此时的输出流为空，没有其他添加操作
     */
    public void exportXlsx(@NonNull String fileName, @NonNull List<?> dataList, @NonNull HttpServletResponse response) {
        this.export(ExcelTypeEnum.XLSX, fileName, dataList, response);
    }

    /**
     * 出 xls 格式 Excel
     *
     * @param fileName 文件名称
     * @param dataList 数据列表
     * @param response http返回对象，保证此时的输出流为空，没有其他添加操作
     */
    public void exportXls(@NonNull String fileName, @NonNull List<?> dataList, @NonNull HttpServletResponse response) {
        this.export(ExcelTypeEnum.XLS, fileName, dataList, response);
    }

    private void downloadTemplate(ExcelTypeEnum typeEnum, String templateName, Class<?> modelClass, HttpServletResponse response) {
        try {
            String encFileName = URLEncoder.encode(templateName + typeEnum.getValue(), "UTF-8");
            response.setContentType(ExcelConstant.CONTENT_TYPE);
            response.setHeader(Header.CONTENT_DISPOSITION.getValue(), ExcelConstant.HEADER_VALUE_PRIFIX + encFileName);
            // The template holds the header row plus one row from a fresh instance made by the
            // no-arg constructor, so fields show their default values. A class without an
            // accessible no-arg constructor ends in IMPORT_TEMPLATE_ERR.
            EasyExcel.write(response.getOutputStream(), modelClass).excelType(typeEnum).sheet("模板")
                    .registerWriteHandler(ExcelStyleUtil.getDefaultStyle())
                    .doWrite(Collections.singletonList(modelClass.newInstance()));

        } catch (IOException | InstantiationException | IllegalAccessException e) {
            log.error(ExcelErrCode.IMPORT_TEMPLATE_ERR.getMsg(), e);
            Assert.fail(ExcelErrCode.IMPORT_TEMPLATE_ERR);
        }
    }

    /**
     * 下载 xlsx 格式 模版文件
     *
     * @param templateName 模版名称
     * @param modelClass   Excel实体类
     * @param response     http返回对象
     */
    public void downloadXlsx(@NonNull String templateName, @NonNull Class<?> modelClass, @NonNull HttpServletResponse response) {
        this.downloadTemplate(ExcelTypeEnum.XLSX, templateName, modelClass, response);
    }

    /**
     * 下载 xls 格式 模版文件
     *
     * @param templateName 模版名称
     * @param modelClass   Excel实体类
     * @param response     http返回对象
     */
    public void downloadXls(@NonNull String templateName, @NonNull Class<?> modelClass, @NonNull HttpServletResponse response) {
        this.downloadTemplate(ExcelTypeEnum.XLS, templateName, modelClass, response);
    }

    /**
     * 从 multipartFile 对象读取 xlsx 文件，逐行调用listener实现类来存储数据。
     *
     * @param file     上传的文件
     * @param listener 导入监听器
     * @param model    Excel实体类
     */
    public void importXlsx(@NonNull MultipartFile file, @NonNull BaseImportListener<?, ?> listener, @NonNull Class<?> model) {
        try {
            // sheet() with no argument reads the first sheet, and doRead drives the listener's
            // invoke for each row and doAfterAllAnalysed at the end.
            EasyExcel.read(file.getInputStream(), model, listener).sheet().doRead();
        } catch (IOException e) {
            log.error(ExcelErrCode.IMPORT_FAILED.getMsg(), e);
            Assert.fail(ExcelErrCode.IMPORT_FAILED);
        } catch (ExcelAnalysisException e) {
            log.error(ExcelErrCode.IMPORT_ANALYSIS_ERR.getMsg(), e);
            Assert.fail(ExcelErrCode.IMPORT_ANALYSIS_ERR);
        }
    }


}
