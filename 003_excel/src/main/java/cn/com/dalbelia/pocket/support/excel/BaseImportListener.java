/*
 * Checks each parsed row with Bean Validation, then with the subclass's doCheckErrData, and stops
 * the import with an ExcelException naming the row on the first failure. Valid rows reach
 * doPushQueue with a worker that buffers entities in dataList and calls doSave every BATCH_COUNT
 * entries. doAfterAllAnalysed saves the rest, so an instance carries the state of one import.
 */
package cn.com.dalbelia.pocket.support.excel;

import cn.com.dalbelia.pocket.support.core.exception.ExcelException;
import cn.com.dalbelia.pocket.support.excel.constant.ExcelConstant;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 批量导入Excel - 事件处理类(监听器) <p>
 * 逐行校验Excel数据, 每累计BATCH_COUNT条调用doSave()保存一次, 解析结束后在doAfterAllAnalysed()中保存剩余数据.<br>
 * </p>
 * 此类抽象, 方便扩展 <br>
 *
 * @param <E> 数据库映射实体类类型 <br>
 * @param <T> Excel实体类类型 <br>
 *
 */
public abstract class BaseImportListener<E, T> extends AnalysisEventListener<T> {
    private static final Logger log = LoggerFactory.getLogger(BaseImportListener.class);

    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
    /**
     * Every row's worker shares this list, and the same list is cleared right after each doSave,
     * so doSave must copy any entries it keeps.
     */
    private final List<E> dataList = new ArrayList<>(ExcelConstant.BATCH_COUNT);

    /**
     * 检查数据内容, 返回错误信息，返回空则不抛异常，直接保存数据
     *
     * @param data Excel数据实体
     *
     * @return 错误信息
     */
    protected abstract String doCheckErrData(T data);

    /**
     * 执行Bean校验
     *
     * @param data Excel数据实体
     *
     * @return 错误信息, 无错误时为空字符串
     */
    private String doValidate(T data) {
        StringBuilder errMsg = new StringBuilder();
        Set<ConstraintViolation<Object>> set = validator.validate(data);
        if (set.size() > 0) {
            for (ConstraintViolation<Object> constraintViolation : set) {
                // The first message opens with '[' and later ones follow ',', so violations a and
                // b give [a,b]; no violations give an empty string.
                errMsg.append(errMsg.length() > 0 ? "," : "[");
                errMsg.append(constraintViolation.getMessage());
            }
            errMsg.append("]");
        }
        return errMsg.toString();
    }

    /**
     * 添加数据到保存队列
     *
     * @param data   Excel数据实体
     * @param worker 批量保存处理器
     */
    protected abstract void doPushQueue(T data, BatchImportWorker<E> worker);

    /**
     * 监听器读数据数据时执行批量保存接口
     *
     * @param dataList 待保存数据
     */
    protected abstract void doSave(List<E> dataList);

    /**
     * 逐行解析Excel数据时回调, 校验不通过时抛出异常, 否则交给doPushQueue()处理.
     *
     * @param data    一行数据
     * @param context 解析时的上下文
     */
    @Override
    public void invoke(T data, AnalysisContext context) {
        String errMsg = doValidate(data);
        if (StringUtils.isEmpty(errMsg.trim())) {
            // Custom checks run only when Bean Validation passed.
            errMsg = doCheckErrData(data);
        }
        // A null or blank result from doCheckErrData counts as no error.
        if (errMsg != null && !StringUtils.isEmpty(errMsg.trim())) {
            // getRowIndex is zero-based, so index 4 is reported as row 5.
            int row = context.readRowHolder().getRowIndex() + 1;
            String prefixMsg = String.format("数据导入第%d行异常:", row);
            throw new ExcelException(prefixMsg + errMsg);
        }

        BatchImportWorker<E> worker = (E modelData) -> {
            if (modelData != null) {
                dataList.add(modelData);
                /* 达到BATCH_COUNT了，需要去调用doSave》》保存操作并清理list */
                if (dataList.size() >= ExcelConstant.BATCH_COUNT) {
                    doSave(dataList);
                    // 存储完成清理 dataList
                    dataList.clear();
                }
            }
            // Returns the buffered count, which is 0 right after a flush; a null entity is
            // skipped.
            return dataList.size();
        };
        doPushQueue(data, worker);
    }

    /**
     * 所有数据解析完成了 都会来调用 -- 确保数据一定都存储了
     */
    @Override
    public void doAfterAllAnalysed(AnalysisContext context) {
        /* 这里也要保存数据，确保最后遗留的数据也存储到数据库 */
        if (dataList.size() > 0) {
            doSave(dataList);
            dataList.clear();
        }
    }
}
