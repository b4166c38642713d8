package cn.com.dalbelia.pocket.support.dal.batch;

import cn.com.dalbelia.pocket.support.dal.page.PageVO;

/**
 * Pages are numbered from 1, and the returned total decides how many pages get fetched.
 */
@FunctionalInterface
public interface BatchPageWorker<T> {

    /**
     * 分页 批处理
     *
     * @param pageNum  当前页
     * @param pageSize 页大小
     * @return 分页后的结果
     */
    PageVO<T> batch(int pageNum, int pageSize);

}
