/*
 * Runnable counterpart of the Callable wrapper. It captures the creating thread's MDC trace at
 * construction, and when run() executes on another thread it pushes that trace before the task and
 * clears it in finally.
 */
package cn.com.dalbelia.pocket.support.trace.async;

import cn.com.dalbelia.pocket.support.trace.log.TraceInfo;
import cn.com.dalbelia.pocket.support.trace.log.TraceMDCUtil;

public class TraceRunnable implements Runnable {

  private final long tid = Thread.currentThread().getId();

  private Runnable wrappedRunnable;

  // 父线程
  private TraceInfo traceInfo;

  public TraceRunnable(Runnable wrappedRunnable) {
    initRunnable(wrappedRunnable);
  }

  private void initRunnable(Runnable wrappedRunnable) {
    this.wrappedRunnable = wrappedRunnable;
    this.traceInfo = TraceMDCUtil.getCurrentThreadTrace();
  }

  @Override
  public void run() {
    // Same-thread runs and null traces skip both the push and the clear, so the caller's trace
    // survives.
    if (Thread.currentThread().getId() != tid && traceInfo != null) {
      TraceMDCUtil.pushMDC(traceInfo);
    }
    try {
      wrappedRunnable.run();
    } finally {
      if (Thread.currentThread().getId() != tid && traceInfo != null) {
        TraceMDCUtil.clearMDC();
      }
    }
  }
}
