/*
 * Wraps a Callable so it runs under the trace of the thread that built it. The constructor
 * snapshots that thread's MDC trace, and call() pushes it into a different executing thread and
 * clears it afterwards.
 */
package cn.com.dalbelia.pocket.support.trace.async;

import cn.com.dalbelia.pocket.support.trace.log.TraceInfo;
import cn.com.dalbelia.pocket.support.trace.log.TraceMDCUtil;

import java.util.concurrent.Callable;

/**
 * 包装Callable，在线程池等其他线程中执行时，把创建时所在线程的Trace信息放入执行线程的MDC中。
 */
public class TraceCallable<T> implements Callable<T> {

  /**
   * This is the id of the creating thread. A call on that same thread leaves the MDC untouched, so
   * the caller's own trace is not cleared.
   */
  private final long tid = Thread.currentThread().getId();

  private Callable<T> wrappedCallable;

  // 父线程
  private TraceInfo traceInfo;

  public TraceCallable(Callable<T> wrappedCallable) {
    initCallable(wrappedCallable);
  }

  private void initCallable(Callable<T> wrappedCallable) {
    this.wrappedCallable = wrappedCallable;
    this.traceInfo = TraceMDCUtil.getCurrentThreadTrace();
  }

  @Override
  public T call() throws Exception {
    if (Thread.currentThread().getId() != tid && traceInfo != null) {
      TraceMDCUtil.pushMDC(traceInfo);
    }
    try {
      return wrappedCallable.call();
    } finally {
      if (Thread.currentThread().getId() != tid && traceInfo != null) {
        TraceMDCUtil.clearMDC();
      }
    }
  }
}
