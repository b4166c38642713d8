/*
 * Copies a trace id and pod id from the SLF4J MDC onto an outgoing OkHttp request as trace
 * headers, and logs the trace headers carried back on a successful response. build is applied
 * before a call is sent and traceLog after it returns. The two static methods share no state.
 */
package cn.com.dalbelia.pocket.support.retrofit.ext;

import cn.hutool.core.util.StrUtil;

import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class TraceRequest {

    private static final Logger log = LoggerFactory.getLogger(TraceRequest.class);

    /**
     * If either MDC value is blank, this returns an unchanged copy of the request. Otherwise it
     * sets both headers, and header() replaces any value already present under the same name.
     */
    public static Request build(Request request) {
        String traceId = MDC.get("x-dalbelia-trace-id");
        String podId = MDC.get("x-dalbelia-pod-id");
        if (StrUtil.isBlank(traceId) || StrUtil.isBlank(podId)) {
            return request.newBuilder()
                    .build();
        }
        return request.newBuilder()
                .header("x-dalbelia-trace-id", traceId)
                .header("x-dalbelia-parent-pod-id", podId)
                .build();
    }

    public static void traceLog(Response response) {
        // isSuccessful covers status codes 200 to 299 only, so error responses are not logged
        // here.
        if (response.isSuccessful()) {
            // 打印trace信息
            log.info("Consumer Trace ===> [Trace:{},Parent:{},Pod:{},PodName:{}]",
                    response.header("x-dalbelia-trace-id"),
                    response.header("x-dalbelia-parent-pod-id"),
                    response.header("x-dalbelia-pod-id"),
                    response.header("x-dalbelia-pod-name"));
        }

    }
}
