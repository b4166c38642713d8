/*
 * Moves trace identity between HTTP requests, responses and the SLF4J MDC. initTrace reads the
 * incoming headers, builds a TraceInfo, and mirrors it into request attributes, response headers
 * and the MDC. getCurrentThreadTrace rebuilds a TraceInfo from the JSON stored in the MDC, which
 * is how the async wrappers carry it across threads. pushMDC and clearMDC touch the same four
 * keys, and callers pair them.
 */
package cn.com.dalbelia.pocket.support.trace.log;

import cn.com.dalbelia.pocket.support.trace.TraceContant;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;

public class TraceMDCUtil {

  public static void setRequestAttribute(HttpServletRequest request, TraceInfo traceInfo) {
    request.setAttribute(TraceContant.TRACE_ID, traceInfo.getTraceId());
    request.setAttribute(TraceContant.POD_ID, traceInfo.getPodId());
    request.setAttribute(TraceContant.PARENT_POD, traceInfo.getParentPod());
    request.setAttribute(TraceContant.POD_NAME, traceInfo.getHostname());
  }

  public static void setResponseHeader(HttpServletResponse response, TraceInfo traceInfo) {
    // The header names match the ones initTrace reads, so a client can forward them to the next
    // service.
    response.setHeader(TraceContant.TRACE_ID, traceInfo.getTraceId());
    response.setHeader(TraceContant.POD_ID, traceInfo.getPodId());
    response.setHeader(TraceContant.PARENT_POD, traceInfo.getParentPod());
    response.setHeader(TraceContant.POD_NAME, traceInfo.getHostname());
  }

  /**
   * 初始化TraceInfo
   *
   * @param request 请求
   */
  protected static TraceInfo initTrace(HttpServletRequest request, HttpServletResponse response) {
    String traceId = request.getHeader(TraceContant.TRACE_ID);
    String parentPod = request.getHeader(TraceContant.PARENT_POD);
    TraceInfo traceInfo = new TraceInfo(traceId, parentPod);

    // 设置request trace
    setRequestAttribute(request, traceInfo);

    // 设置response head trace
    setResponseHeader(response, traceInfo);

    // 设置MDC
    pushMDC(traceInfo);

    return traceInfo;
  }

  /**
   * 从MDC读取TraceInfo
   *
   * @return 获取当前线程的Trace
   */
  public static TraceInfo getCurrentThreadTrace() {
    String traceInfoStr = MDC.get(TraceContant.TRACE_INFO);
    // A missing or non-JSON entry yields null. Because the three-argument constructor rejects
    // blanks, a JSON entry lacking any of the fields throws.
    if (JSONUtil.isJson(traceInfoStr)) {
      JSONObject json = JSONUtil.parseObj(traceInfoStr);
      return new TraceInfo(json.getStr("traceId"), json.getStr("podId"), json.getStr("parentPod"));
    } else {
      return null;
    }
  }

  public static void pushMDC(TraceInfo traceInfo) {
    // The whole object is stored as JSON under TRACE_INFO for getCurrentThreadTrace, while the
    // separate keys let log patterns print single fields.
    MDC.put(TraceContant.TRACE_INFO, JSONUtil.toJsonStr(traceInfo));
    MDC.put(TraceContant.TRACE_ID, traceInfo.getTraceId());
    MDC.put(TraceContant.POD_ID, traceInfo.getPodId());
    MDC.put(TraceContant.ORINGIN_POD_NAME, traceInfo.getOriginHostname());
  }

  /**
   * 当前Trace结束，清除当前MDC中的Trace变量
   */
  public static void clearMDC() {
    MDC.remove(TraceContant.TRACE_INFO);
    MDC.remove(TraceContant.TRACE_ID);
    MDC.remove(TraceContant.POD_ID);
    MDC.remove(TraceContant.ORINGIN_POD_NAME);
  }
}
