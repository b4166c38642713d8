/*
 * Sends each call through doRequest, which adds trace headers from the calling thread's MDC,
 * proceeds, logs the response and turns an IOException into null. intercept picks the retry count
 * and falls back to doRetry only when the first attempt yields null. doRetry repeats doRequest
 * with growing pauses until a response arrives or the count runs out.
 */
package cn.com.dalbelia.pocket.support.retrofit.intercepts;

import cn.com.dalbelia.pocket.retrofit.intercepts.RetryRequest;
import cn.com.dalbelia.pocket.support.retrofit.ext.TraceRequest;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Invocation;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes one attempt, then up to retryTimes more only when an attempt threw IOException. Any
 * received response, whatever its status, is returned without retry. A call made through a
 * Retrofit method annotated with {@link RetryRequest} retries up to that method's times instead.
 */
public class RequestInterceptor implements Interceptor {

    private static final Logger log = LoggerFactory.getLogger(RequestInterceptor.class);

    private final int retryTimes;

    @NotNull
    @Override
    public Response intercept(@NotNull Chain chain) throws IOException {
        Invocation invocation = chain.request().tag(Invocation.class);
        RetryRequest retryRequest = invocation == null ? null : invocation.method().getAnnotation(RetryRequest.class);
        // A count of zero or less allows no retries, so a failed first attempt goes straight to
        // the IOException in doRetry.
        int retryTimes = retryRequest == null ? this.retryTimes : retryRequest.times();
        Response response = doRequest(chain);
        if (response == null) {
            response = doRetry(chain, retryTimes);
        }
        return response;
    }

    @NotNull
    private Response doRetry(Chain chain, int retryTimes) throws IOException {
        Response response = null;
        int tryCount = 0;
        while (response == null && tryCount < retryTimes) {
            // The pause is taken before tryCount increments. With a count of 3, the pauses are 0,
            // 1000 and 2000 ms.
            waitInterval(tryCount++);
            response = doRequest(chain);
            // This runs after every retry attempt, including one that succeeds.
            log.warn("Request failed, retry to acquire a new connection, {} in {} times", tryCount, retryTimes);
        }
        // The IOExceptions caught in doRequest were only logged, so this throws a new exception
        // without them as its cause.
        if (response == null) {
            throw new IOException("Request failed");
        } else {
            return response;
        }
    }

    private void waitInterval(int tryCount) {
        int retryInterval = 1000 * tryCount;
        try {
            Thread.sleep(retryInterval);
        } catch (InterruptedException e) {
            // Restoring the flag makes any later Thread.sleep throw at once, so the remaining
            // retries run without pauses.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Only IOException is caught here; runtime exceptions from proceed or traceLog propagate out
     * of intercept with no retry.
     */
    private Response doRequest(Chain chain) {
        Response response = null;
        try {
            Request request = TraceRequest.build(chain.request());
            response = chain.proceed(request);
            TraceRequest.traceLog(response);
        } catch (IOException e) {
            log.error("", e);
        }
        return response;
    }

    public RequestInterceptor(int retryTimes) {
        this.retryTimes = retryTimes;
    }

}
