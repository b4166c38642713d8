/*
 * Runs a batch function over large data in chunks of SIZE rows, handing each chunk to a shared
 * thread pool and joining the results in the order the chunks were submitted. execMulti and
 * execAllPage fetch page 1 on the calling thread to learn the total, then submit pages 2 to n.
 * exec slices an in-memory list instead.
 */
package cn.com.dalbelia.pocket.support.dal.batch;

import cn.com.dalbelia.pocket.support.dal.page.PageVO;
import cn.hutool.core.thread.ThreadUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchExecutor {

    private static final Logger log = LoggerFactory.getLogger(BatchExecutor.class);

    /**
     * Serves as both chunk size and page size for every method here.
     */
    private static final int SIZE = 3000;
    /**
     * One pool is shared by all calls and is never shut down in this class.
     */
    private static final ThreadPoolExecutor EXECUTOR = ThreadUtil.newExecutorByBlockingCoefficient(0.75f);

    /**
     * 分页 并行查询，查询总记录数，获取第一页数据，并行分页执行批处理方法
     *
     * @param pageWorker 分页调用接口
     * @param worker     批量执行接口
     */
    public static <E, T> List<E> execMulti(BatchPageWorker<T> pageWorker, BatchWorker<E, T> worker) {
        List<CompletableFuture<List<E>>> futures = new ArrayList<>();
        PageVO<T> tPage = pageWorker.batch(1, SIZE);
        // Float division then ceil: a total of 7000 gives 3, so range(1, 3) submits pages 2 and 3.
        // A total of at most 3000 submits nothing.
        int times = (int) Math.ceil(tPage.getTotal().intValue() / ((float) SIZE));
        IntStream.range(1, times).forEachOrdered(i -> futures.add(CompletableFuture.supplyAsync(() -> {
            PageVO<T> page = pageWorker.batch(i + 1, SIZE);
            return worker.batch(page.getRows());
        }, EXECUTOR)));
        List<T> firstRows = tPage.getRows();
        // Page 1 is processed on the caller thread while the other pages run. Later results are
        // appended to the list the worker returns, so that list must be modifiable.
        List<E> eList = worker.batch(firstRows);
        // join waits in submission order and rethrows a task failure as a CompletionException.
        futures.stream().map(CompletableFuture::join).forEach(eList::addAll);
        return eList;
    }

    /**
     * 批操作
     *
     * @param wholeList 全部数据
     */
    public static <E, T> List<E> exec(List<T> wholeList, BatchWorker<E, T> worker) {
        List<CompletableFuture<List<E>>> futures = new ArrayList<>();
        int len = wholeList.size();
        // 6500 items give 3 chunks: [0,3000), [3000,6000) and [6000,6500). An empty list gives 0
        // chunks and an empty result.
        int times = (int) Math.ceil(len / ((float) SIZE));
        IntStream.range(0, times).forEachOrdered(i -> {
            int start = i * SIZE;
            int end = Math.min(len, start + SIZE);
            // subList is a view backed by wholeList, so the caller must not structurally change
            // the list until the method returns.
            List<T> subList = wholeList.subList(start, end);
            futures.add(CompletableFuture.supplyAsync(() -> worker.batch(subList), EXECUTOR));
        });
        List<E> eList = new ArrayList<>();
        futures.stream().map(CompletableFuture::join).forEach(eList::addAll);
        return eList;
    }

    /**
     * 分页查询，获取总记录数，获取第一页数据，并行获取其余各页数据
     *
     * @param worker 分页接口
     */
    public static <T> List<T> execAllPage(BatchPageWorker<T> worker) {
        List<CompletableFuture<List<T>>> futures = new ArrayList<>();
        PageVO<T> tPage = worker.batch(1, SIZE);
        // The first page's rows list becomes the result and receives the other pages, so it must
        // be modifiable.
        List<T> eList = tPage.getRows();
        int times = (int) Math.ceil(tPage.getTotal().intValue() / ((float) SIZE));
        IntStream.range(1, times).forEachOrdered(i ->
                futures.add(CompletableFuture.supplyAsync(() -> worker.batch(i + 1, SIZE).getRows(), EXECUTOR)));
        futures.stream().map(CompletableFuture::join).forEach(eList::addAll);
        return eList;
    }
}
