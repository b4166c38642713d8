/*
 * Tests RequestInterceptor on OkHttp calls made through Retrofit against a MockWebServer. It
 * checks that the trace in the MDC is sent as headers, that I/O failures are retried up to the
 * client's retry count, and that RetryRequest on a method changes that count. Each test gets its
 * own server, and the MDC is cleared after each one.
 */
package cn.com.dalbelia.demo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.com.dalbelia.pocket.retrofit.intercepts.RetryRequest;
import cn.com.dalbelia.pocket.support.retrofit.intercepts.RequestInterceptor;
import cn.com.dalbelia.pocket.support.trace.TraceContant;
import cn.com.dalbelia.pocket.support.trace.log.TraceInfo;
import cn.com.dalbelia.pocket.support.trace.log.TraceMDCUtil;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;

class RequestInterceptorTest {
    interface Api {
        @GET("/plain")
        Call<ResponseBody> plain();

        /**
         * times = 1 replaces the client's retry count for this method only.
         */
        @RetryRequest(times = 1)
        @GET("/once")
        Call<ResponseBody> once();
    }

    /**
     * A new server per test, since JUnit creates a new instance for each test method.
     */
    MockWebServer server = new MockWebServer();

    @BeforeEach
    void start() throws IOException {
        server.start();
    }

    @AfterEach
    void stop() throws IOException {
        server.shutdown();
        // Tests push a trace onto the test thread's MDC, so it is cleared for the next test.
        TraceMDCUtil.clearMDC();
    }

    private Api api(int retryTimes) {
        // okhttp's own silent retry is off, so every attempt is the interceptor's.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new RequestInterceptor(retryTimes))
                .retryOnConnectionFailure(false).build();
        // A new client per call lets each check choose its retry count.
        return new Retrofit.Builder().baseUrl(server.url("/")).client(client).build().create(Api.class);
    }

    private void disconnects(int times) {
        for (int i = 0; i < times; i++) {
            // Each queued response closes the connection before replying, which the client sees as
            // an IOException.
            server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        }
    }

    @Test
    void callsCarryTheTraceOfTheMdc() throws Exception {
        TraceInfo trace = new TraceInfo("trace-1", "pod-0");
        TraceMDCUtil.pushMDC(trace);
        server.enqueue(new MockResponse());
        api(0).plain().execute();
        RecordedRequest traced = server.takeRequest();
        assertThat(traced.getHeader(TraceContant.TRACE_ID)).isEqualTo("trace-1");
        // The parent-pod header carries the pod id of the caller's trace.
        assertThat(traced.getHeader(TraceContant.PARENT_POD)).isEqualTo(trace.getPodId());

        TraceMDCUtil.clearMDC();
        server.enqueue(new MockResponse());
        api(0).plain().execute();
        // With the MDC empty, no trace-id header is sent.
        assertThat(server.takeRequest().getHeader(TraceContant.TRACE_ID)).isNull();
    }

    @Test
    void failedAttemptsAreRetriedUpToTheRetryCount() throws Exception {
        // Retry count 2 allows 1 + 2 attempts: two disconnects, then "ok" on the third, so the
        // server sees 3 requests.
        disconnects(2);
        server.enqueue(new MockResponse().setBody("ok"));
        assertThat(api(2).plain().execute().body().string()).isEqualTo("ok");
        assertThat(server.getRequestCount()).isEqualTo(3);

        disconnects(3);
        // All 3 attempts fail, so the call throws and the count rises to 6; with count 0 a single
        // failed attempt takes it to 7.
        assertThatThrownBy(() -> api(2).plain().execute()).isInstanceOf(IOException.class).hasMessage("Request failed");
        assertThat(server.getRequestCount()).isEqualTo(6);
        disconnects(1);
        assertThatThrownBy(() -> api(0).plain().execute()).isInstanceOf(IOException.class).hasMessage("Request failed");
        assertThat(server.getRequestCount()).isEqualTo(7);

        // A 500 reply is returned as it is, with no retry, so the count only rises to 8.
        server.enqueue(new MockResponse().setResponseCode(500));
        assertThat(api(2).plain().execute().code()).isEqualTo(500);
        assertThat(server.getRequestCount()).isEqualTo(8);
    }

    @Test
    void retryRequestSetsTheRetryCountOfItsMethod() {
        // The client asks for 3 retries, but the annotation allows 1, so only 2 of the 3 queued
        // disconnects are used.
        disconnects(3);
        assertThatThrownBy(() -> api(3).once().execute()).hasMessage("Request failed");
        assertThat(server.getRequestCount()).isEqualTo(2);
    }
}
