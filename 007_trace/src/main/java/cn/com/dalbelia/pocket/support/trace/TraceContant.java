/*
 * Shared string keys for trace headers, request attributes and MDC entries, plus two log formats.
 */
package cn.com.dalbelia.pocket.support.trace;

public final class TraceContant {

  public static final String TRACE_INFO = "traceInfo";

  public static final String TRACE_ID = "x-dalbelia-trace-id";

  public static final String PARENT_POD = "x-dalbelia-parent-pod-id";

  public static final String POD_NAME = "x-dalbelia-pod-name";

  public static final String ORINGIN_POD_NAME = "x-dalbelia-origin-pod-name";

  public static final String POD_ID = "x-dalbelia-pod-id";

  /**
   * Filled by String.format in the order traceId, parentPod, podId; the consumer format below uses
   * SLF4J braces instead.
   */
  public static final String CREATE_LOG_FOMATTER = "Create Trace ===> [Trace:%s,Parent:%s,Pod:%s]";

  public static final String CONSUMER_LOG_FOMATTER = "Consumer Trace ===> [Trace:{},Parent:{},Pod:{},PodName:{}]";
}
