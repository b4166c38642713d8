/*
 * Tests the Excel service end to end on in-memory files. It covers export of a row list to xlsx
 * and xls with headers and styling, download of an import template built from a class, and an
 * import that validates each row, checks it through a listener and saves accepted rows in batches.
 * Row serves as both the written and the read model, and SavingListener records batch sizes
 * instead of saving. Files are written with EasyExcel and read back with POI, and responses are
 * mock objects, so neither a server nor a disk is involved.
 */
package cn.com.dalbelia.demo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.com.dalbelia.pocket.support.core.error.ExcelErrCode;
import cn.com.dalbelia.pocket.support.core.exception.ExcelException;
import cn.com.dalbelia.pocket.support.excel.BaseImportListener;
import cn.com.dalbelia.pocket.support.excel.BatchImportWorker;
import cn.com.dalbelia.pocket.support.excel.service.ExcelService;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.annotation.ExcelProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Also serves as the Boot configuration for this test, so the service and its configuration are
 * found from this package.
 */
@SpringBootTest
@SpringBootApplication
class ExcelServiceTest {
    @Autowired
    ExcelService excelService;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Row {
        @ExcelProperty("姓名")
        @NotBlank(message = "姓名不能为空")
        private String name;
        @ExcelProperty("年龄")
        @NotNull(message = "年龄不能为空")
        @Min(value = 0, message = "年龄不能为负")
        private Integer age;
    }

    /**
     * Has no public constructor and no fields; a template download for it is expected to fail with
     * IMPORT_TEMPLATE_ERR.
     */
    public static class NoTemplate {
        private NoTemplate() {
        }
    }

    /**
     * Listener that queues each accepted row by name and records the size of each saved batch, so
     * batching can be checked without storage.
     */
    static class SavingListener extends BaseImportListener<String, Row> {
        final List<Integer> batches = new ArrayList<>();

        @Override
        protected String doCheckErrData(Row data) {
            // Null, as the contract allows, means the row has no error.
            return "dup".equals(data.getName()) ? "姓名重复" : null;
        }

        @Override
        protected void doPushQueue(Row data, BatchImportWorker<String> worker) {
            // The names queued here reach doSave in batches; 2500 rows give batches of 1000, 1000
            // and 500.
            worker.push(data.getName());
        }

        @Override
        protected void doSave(List<String> dataList) {
            batches.add(dataList.size());
        }
    }

    private static Workbook workbook(MockHttpServletResponse response) throws Exception {
        // Reads the response body back; WorkbookFactory tells xlsx from xls by the bytes, which
        // the instanceOf checks rely on.
        return WorkbookFactory.create(new ByteArrayInputStream(response.getContentAsByteArray()));
    }

    @Test
    void exportWritesTheRowsAsAStyledWorkbook() throws Exception {
        List<Row> rows = Collections.singletonList(new Row("张三", 30));
        // Both formats run the same checks; only the method, the file extension and the workbook
        // class differ.
        for (String type : new String[]{"xlsx", "xls"}) {
            MockHttpServletResponse response = new MockHttpServletResponse();
            if (type.equals("xlsx")) {
                excelService.exportXlsx("报表", rows, response);
            } else {
                excelService.exportXls("报表", rows, response);
            }
            assertThat(response.getContentType()).isEqualTo("application/vnd.ms-excel;charset=utf-8");
            // The Content-Disposition file name is percent-encoded and ends with the format's
            // extension.
            assertThat(response.getHeader("Content-Disposition")).isEqualTo("attachment;filename=%E6%8A%A5%E8%A1%A8." + type);
            Workbook workbook = workbook(response);
            assertThat(workbook).isInstanceOf(type.equals("xlsx") ? XSSFWorkbook.class : HSSFWorkbook.class);
            Sheet sheet = workbook.getSheet("报表");
            assertThat(sheet.getRow(0).getCell(0).getStringCellValue()).isEqualTo("姓名");
            assertThat(sheet.getRow(1).getCell(0).getStringCellValue()).isEqualTo("张三");
            assertThat(sheet.getRow(1).getCell(1).getNumericCellValue()).isEqualTo(30);
            // One header cell and one data cell are checked, so the centred alignment and the 微软雅黑
            // font must apply to both the header and the body.
            for (Cell cell : new Cell[]{sheet.getRow(0).getCell(1), sheet.getRow(1).getCell(0)}) {
                assertThat(cell.getCellStyle().getAlignment()).isEqualTo(HorizontalAlignment.CENTER);
                assertThat(workbook.getFontAt(cell.getCellStyle().getFontIndexAsInt()).getFontName()).isEqualTo("微软雅黑");
            }
        }

        MockHttpServletResponse empty = new MockHttpServletResponse();
        // An empty list must fail with EXPORT_DATA_EMPTY.
        assertThatThrownBy(() -> excelService.exportXlsx("报表", Collections.emptyList(), empty))
                .hasMessage(ExcelErrCode.EXPORT_DATA_EMPTY.getMsg());
        // No header was set, so the check ran before the response was prepared.
        assertThat(empty.getHeaderNames()).isEmpty();
    }

    @Test
    void templateHoldsTheHeaderAndOneDefaultRow() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The file name given is 导入模板, yet the sheet is expected to be named 模板.
        excelService.downloadXls("导入模板", Row.class, response);
        assertThat(response.getHeader("Content-Disposition")).endsWith(".xls");
        Workbook workbook = workbook(response);
        assertThat(workbook).isInstanceOf(HSSFWorkbook.class);
        Sheet sheet = workbook.getSheet("模板");
        assertThat(sheet.getRow(0).getCell(1).getStringCellValue()).isEqualTo("年龄");
        // A second row exists below the header: the template carries one default row.
        assertThat(sheet.getRow(1)).isNotNull();

        assertThatThrownBy(() -> excelService.downloadXlsx("导入模板", NoTemplate.class, new MockHttpServletResponse()))
                .hasMessage(ExcelErrCode.IMPORT_TEMPLATE_ERR.getMsg());
    }

    private static MockMultipartFile file(List<Row> rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes a header row from @ExcelProperty above the data, so the sheet has one row more
        // than the list; EasyExcel writes xlsx by default.
        EasyExcel.write(out, Row.class).sheet().doWrite(rows);
        return new MockMultipartFile("file", out.toByteArray());
    }

    @Test
    void importValidatesEachRowAndSavesInBatches() throws Exception {
        // 2500 valid rows, all passed by doCheckErrData, show a batch size of 1000 with a final
        // partial batch.
        List<Row> rows = IntStream.range(0, 2500).mapToObj(i -> new Row("n" + i, 20)).collect(Collectors.toList());
        SavingListener listener = new SavingListener();
        excelService.importXlsx(file(rows), listener, Row.class);
        assertThat(listener.batches).containsExactly(1000, 1000, 500);

        // Index 1200 is the 1201st data row, and with the header as row 1 it is sheet row 1202,
        // the number in the message; a blank name and a negative age break two constraints at
        // once.
        rows.set(1200, new Row(" ", -1));
        SavingListener failing = new SavingListener();
        assertThatThrownBy(() -> excelService.importXlsx(file(rows), failing, Row.class))
                .isInstanceOf(ExcelException.class).hasMessageStartingWith("数据导入第1202行异常:[")
                .hasMessageContainingAll("姓名不能为空", "年龄不能为负", ",").hasMessageEndingWith("]");
        // The first 1000 rows were saved before the failing row was reached, and no later batch
        // was saved.
        assertThat(failing.batches).containsExactly(1000);

        // The values are valid but the name is dup, so the row passes validation and is refused by
        // the listener's own check, whose message comes without brackets.
        rows.set(1200, new Row("dup", 20));
        assertThatThrownBy(() -> excelService.importXlsx(file(rows), new SavingListener(), Row.class))
                .hasMessage("数据导入第1202行异常:姓名重复");

        // A zip archive that holds no workbook; plain text would be read as CSV.
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            // One entry makes a well-formed zip archive that holds no workbook.
            zip.putNextEntry(new ZipEntry("a.txt"));
        }
        MockMultipartFile notAWorkbook = new MockMultipartFile("file", zipped.toByteArray());
        // The parser's failure is reported as IMPORT_ANALYSIS_ERR instead of the parser's own
        // exception.
        assertThatThrownBy(() -> excelService.importXlsx(notAWorkbook, new SavingListener(), Row.class))
                .hasMessage(ExcelErrCode.IMPORT_ANALYSIS_ERR.getMsg());
    }
}
