/*
 * Starts a web server on a random port and checks the trace filter from the outside, by reading
 * response headers, request attributes and the MDC through a small controller. A filter registered
 * ahead of all others marks requests that should skip tracing and records the MDC trace id once
 * the chain has returned. The other tests check that TraceCallable and TraceRunnable carry a trace
 * onto pool threads, and that TraceIdUtil gives one id per thread that parses back into host,
 * thread and time.
 */
package cn.com.dalbelia.demo;

import static cn.com.dalbelia.pocket.support.trace.TraceContant.PARENT_POD;
import static cn.com.dalbelia.pocket.support.trace.TraceContant.POD_ID;
import static cn.com.dalbelia.pocket.support.trace.TraceContant.POD_NAME;
import static cn.com.dalbelia.pocket.support.trace.TraceContant.TRACE_ID;
import static org.assertj.core.api.Assertions.assertThat;

import cn.com.dalbelia.pocket.support.trace.PocketTraceContant;
import cn.com.dalbelia.pocket.support.trace.TraceIdUtil;
import cn.com.dalbelia.pocket.support.trace.async.TraceCallable;
import cn.com.dalbelia.pocket.support.trace.async.TraceRunnable;
import cn.com.dalbelia.pocket.support.trace.log.TraceInfo;
import cn.com.dalbelia.pocket.support.trace.log.TraceLogFilter;
import cn.com.dalbelia.pocket.support.trace.log.TraceMDCUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.system.SystemUtil;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class TraceTest {
    /** The trace id in the MDC of the request thread once the trace filter has returned. */
    static final AtomicReference<String> MDC_AFTER = new AtomicReference<>();

    @Autowired
    TestRestTemplate rest;

    @SpringBootApplication
    @RestController
    static class App {
        @Bean
        FilterRegistrationBean<Filter> outerFilter() {
            // Runs around the trace filter: it sets NO_TRACE before the chain when the notrace
            // parameter is present, and reads the MDC after the chain.
            FilterRegistrationBean<Filter> registration = new FilterRegistrationBean<>((request, response, chain) -> {
                if (request.getParameter("notrace") != null) {
                    request.setAttribute(TraceLogFilter.NO_TRACE, true);
                }
                chain.doFilter(request, response);
                MDC_AFTER.set(MDC.get(TRACE_ID));
            });
            // Highest precedence places this filter outside the trace filter, so its code after
            // chain.doFilter runs after the trace filter has finished.
            registration.setOrder(Ordered.HIGHEST_PRECEDENCE);
            return registration;
        }

        @GetMapping({"/hello", "/page.do", "/app.js"})
        String hello(HttpServletRequest request) {
            // Joins the MDC trace id and four request attributes; String.join writes a missing
            // value as "null".
            return String.join("|", MDC.get(TRACE_ID), (String) request.getAttribute(TRACE_ID), (String) request.getAttribute(POD_ID),
                    (String) request.getAttribute(PARENT_POD), (String) request.getAttribute(POD_NAME));
        }
    }

    private ResponseEntity<String> get(String path, HttpHeaders headers) {
        // Reset before each request, so a null afterwards shows that the trace filter cleared the
        // MDC and is not left over from an earlier request.
        MDC_AFTER.set("unset");
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }

    @Test
    void requestsAreTracedInHeadersAttributesAndMdc(CapturedOutput output) {
        ResponseEntity<String> fresh = get("/hello", new HttpHeaders());
        HttpHeaders headers = fresh.getHeaders();
        String traceId = headers.getFirst(TRACE_ID);
        // A request with no incoming trace gets a new trace id, and the parent-pod header is that
        // same id.
        assertThat(traceId).isNotBlank().isEqualTo(headers.getFirst(PARENT_POD));
        // The body shows the MDC and attributes held the response's trace id and pod id, with the
        // parent pod equal to the trace id.
        assertThat(fresh.getBody()).isEqualTo(String.join("|", traceId, traceId, headers.getFirst(POD_ID), traceId,
                headers.getFirst(POD_NAME)));
        // The trace filter clears the trace id from the MDC before it returns.
        assertThat(MDC_AFTER.get()).isNull();
        // The filter logs the response body after "Response: ".
        assertThat(output).contains("Response: " + fresh.getBody());

        HttpHeaders incoming = new HttpHeaders();
        incoming.set(TRACE_ID, "trace-1");
        incoming.set(PARENT_POD, "pod-0");
        // An incoming trace id and parent pod are kept, while this server adds a pod id of its
        // own.
        HttpHeaders continued = get("/page.do", incoming).getHeaders();
        assertThat(continued.getFirst(TRACE_ID)).isEqualTo("trace-1");
        assertThat(continued.getFirst(PARENT_POD)).isEqualTo("pod-0");
        assertThat(continued.getFirst(POD_ID)).isNotBlank().isNotEqualTo("pod-0");

        // The .js request is not traced: no header, and the MDC and trace attribute are empty.
        ResponseEntity<String> script = get("/app.js", incoming);
        assertThat(script.getHeaders().containsKey(TRACE_ID)).isFalse();
        assertThat(script.getBody()).startsWith("null|null");
        // The NO_TRACE attribute set by the outer filter also turns tracing off.
        assertThat(get("/hello?notrace=1", incoming).getHeaders().containsKey(TRACE_ID)).isFalse();
    }

    @Test
    void traceWrappersCarryTheTraceToPoolThreads() throws Exception {
        TraceInfo trace = new TraceInfo(null, null);
        TraceMDCUtil.pushMDC(trace);
        // A single-thread pool runs every task on the same worker, so a later plain task shows
        // what the wrappers left on that thread.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            assertThat(pool.submit(new TraceCallable<>(() -> MDC.get(TRACE_ID))).get()).isEqualTo(trace.getTraceId());
            // The FutureTask keeps the pod id that was read inside TraceRunnable.
            FutureTask<String> podSeen = new FutureTask<>(() -> MDC.get(POD_ID));
            pool.submit(new TraceRunnable(podSeen)).get();
            assertThat(podSeen.get()).isEqualTo(trace.getPodId());
            // A plain task on the same worker sees no trace id, so the wrappers did not leave
            // their trace behind.
            assertThat(pool.submit(() -> MDC.get(TRACE_ID)).get()).isNull();
            // Run on the creating thread, a wrapper leaves that thread's trace in place.
            new TraceRunnable(() -> { }).run();
            assertThat(MDC.get(TRACE_ID)).isEqualTo(trace.getTraceId());
        } finally {
            pool.shutdown();
            TraceMDCUtil.clearMDC();
        }
    }

    @Test
    void traceIdUtilGivesOneIdPerThreadThatParsesBack() throws Exception {
        AtomicReference<String> traceId = new AtomicReference<>();
        long before = System.currentTimeMillis();
        // A separate thread is used, so its id can be matched against ThreadId in the parsed trace
        // id; a second call on that thread returns the same id.
        Thread thread = new Thread(() -> {
            traceId.set(TraceIdUtil.getTraceId());
            assertThat(TraceIdUtil.getTraceId()).isEqualTo(traceId.get());
        });
        thread.start();
        thread.join();
        Map<String, String> parsed = TraceIdUtil.parseTraceId(traceId.get());
        // The parsed id holds the host's name and address and the id of the thread that made it.
        assertThat(parsed).containsEntry("machine", SystemUtil.getHostInfo().getName())
                .containsEntry("ip", SystemUtil.getHostInfo().getAddress())
                .containsEntry("ThreadId", String.valueOf(thread.getId()));
        // requestTime must lie between one second before the test started and now.
        assertThat(DateUtil.parse(parsed.get("requestTime")).getTime()).isBetween(before - 1000, System.currentTimeMillis());

        MockHttpServletRequest request = new MockHttpServletRequest();
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Puts the thread's trace id both in the request attribute and in the response header.
        TraceIdUtil.setTraceHeader(request, response);
        assertThat(request.getAttribute(PocketTraceContant.TRACE_HEADER)).isEqualTo(TraceIdUtil.getTraceId())
                .isEqualTo(response.getHeader(PocketTraceContant.TRACE_HEADER));
        // The next request on this thread gets an id of its own.
        MockHttpServletResponse next = new MockHttpServletResponse();
        TraceIdUtil.setTraceHeader(new MockHttpServletRequest(), next);
        assertThat(next.getHeader(PocketTraceContant.TRACE_HEADER)).isNotEqualTo(response.getHeader(PocketTraceContant.TRACE_HEADER));
    }
}
