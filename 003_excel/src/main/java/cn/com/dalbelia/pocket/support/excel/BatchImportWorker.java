package cn.com.dalbelia.pocket.support.excel;

/**
 * Target of the lambda passed to doPushQueue; any push may trigger a batch save.
 */
@FunctionalInterface
public interface BatchImportWorker<E> {

    /**
     * 添加一条待保存数据
     *
     * @param data 待保存数据
     *
     * @return size 当前待保存数据条数
     */
    int push(E data);
}
