/*
 * Builds trace ids of the form host.encryptedIp.millis.threadId.seq, keeps the latest one per
 * thread, and splits an id back into its parts. setTraceHeader and getTraceId both reach
 * generateTraceId. It draws from a shared wrapping counter, encrypts the address with Triple DES
 * and stores the id for the current thread. parseTraceId reverses that layout with the same key,
 * so the two must change together.
 */
package cn.com.dalbelia.pocket.support.trace;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.symmetric.DESede;
import cn.hutool.system.HostInfo;
import cn.hutool.system.SystemUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceIdUtil {
    private static final Logger log = LoggerFactory.getLogger(TraceIdUtil.class);

    /**
     * The same key encrypts in generateTraceId and decrypts in parseTraceId, so ids made under
     * another key no longer decrypt.
     */
    private static final String TRACE_KEY = "REPLACE_WITH_TRACE_SECRET_KEY";
    /**
     * traceId
     */
    private static final ThreadLocal<String> TRACE_ID_THREAD_LOCAL = ThreadUtil.createThreadLocal(true);

    private TraceIdUtil() {}

    /**
     * set traceId into request attribute and response header
     * @param request request
     * @param response response
     */
    public static void setTraceHeader(HttpServletRequest request, HttpServletResponse response) {
        // A fresh id is made on each call and replaces whatever the thread held.
        final String traceId = generateTraceId();
        request.setAttribute(PocketTraceContant.TRACE_HEADER, traceId);
        response.setHeader(PocketTraceContant.TRACE_HEADER, traceId);
    }

    /**
     * getTraceId
     * @return String
     */
    public static String getTraceId() {
        String traceId = TRACE_ID_THREAD_LOCAL.get();
        if (traceId == null) {
            // generateTraceId also stores the new id, so later calls on this thread return it.
            traceId = generateTraceId();
        }
        return traceId;
    }

    /**
     * parse traceId
     * @param traceId 需要解析的traceId
     * @return 信息组装
     */
    public static Map<String, String> parseTraceId(String traceId) {
        if (StrUtil.isBlank(traceId)) {
            return null;
        }
        // The machine name may itself hold dots, so the other four parts are counted from the end.
        String[] traceArr = traceId.split("\\.");
        // The last four parts are ip, time, thread and sequence, so "a.b.X.t.th.s" gives ipIndex 2
        // and machine "a.b"; the sequence is not returned.
        int ipIndex = traceArr.length - 4;
        Map<String, String> traceInfo = new HashMap<>(16);
        traceInfo.put("machine", String.join(".", Arrays.copyOf(traceArr, ipIndex)));
        DESede deSedeUtil = SecureUtil.desede(TRACE_KEY.getBytes());
        String ip = deSedeUtil.decryptStr(traceArr[ipIndex]);
        if (ip.indexOf(".") == ip.lastIndexOf(".")) {
            ip = "10.244." + ip;
        }
        traceInfo.put("ip", ip);
        traceInfo.put("requestTime", DateUtil.date(Long.parseLong(traceArr[ipIndex + 1])).toString());
        traceInfo.put("ThreadId", traceArr[ipIndex + 2]);
        return traceInfo;
    }

    /**
     * generate traceId
     * @return String
     */
    private static String generateTraceId() {
        final Integer seq = getSequence();
        HostInfo hostInfo = SystemUtil.getHostInfo();
        String hostname = hostInfo.getName();
        String ip = hostInfo.getAddress();
        if (ip.startsWith("10.244.")) {
            String[] hosts = hostname.split("-");
            hostname = hosts[hosts.length -3] + "-" + hosts[hosts.length -2] + "-" + hosts[hosts.length -1];
            ip = StrUtil.subAfter(ip, "10.244.", false);
        }
        DESede deSedeUtil = SecureUtil.desede(TRACE_KEY.getBytes());
        String traceId = String.format("%s.%s.%d.%d.%d",
                hostname,
                deSedeUtil.encryptHex(ip),
                System.currentTimeMillis(),
                Thread.currentThread().getId(),
                seq
        );
        TRACE_ID_THREAD_LOCAL.set(traceId);
        log.info("Current TraceId ===> {}", traceId);
        return traceId;
    }

    /**
     * Shared by all threads; getAndUpdate advances it atomically.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger(1);
    private static Integer getSequence() {
        // Counts 1 to 10000 and starts again; the 10000th id of each round gets 0.
        int seq = SEQUENCE.getAndUpdate(i -> i >= 10000 ? 1 : i + 1);
        if (seq == 0 || seq == 10000 || seq > 10000) {
            seq = 0;
        }
        return seq;
    }
}
