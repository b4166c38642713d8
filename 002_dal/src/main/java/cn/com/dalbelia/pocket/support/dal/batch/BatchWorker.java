package cn.com.dalbelia.pocket.support.dal.batch;

import java.util.List;

/**
 * Calls may run on several threads at once, each with its own batch.
 */
@FunctionalInterface
public interface BatchWorker<E, T> {

    /**
     * 批处理
     *
     * @param t 一批待处理数据
     * @return 结果
     */
    List<E> batch(List<T> t);

}
