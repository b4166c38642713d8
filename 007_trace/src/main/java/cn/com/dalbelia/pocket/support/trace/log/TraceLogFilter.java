/*
 * Servlet filter that starts a trace for each eligible request and logs its creation. When access
 * logging is enabled, it also copies the response body so the body can be logged with the elapsed
 * time. Eligibility depends on the servlet path suffix and on a request attribute. The MDC trace
 * is cleared in finally so that pooled threads do not keep it. Request-detail logging of client
 * info, headers, payload and query comes from the parent class and is switched by one property.
 */
package cn.com.dalbelia.pocket.support.trace.log;

import cn.com.dalbelia.pocket.support.trace.properties.PocketTraceProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.io.output.TeeOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.web.filter.CommonsRequestLoggingFilter;

public class TraceLogFilter extends CommonsRequestLoggingFilter {

  private static final Logger log = LoggerFactory.getLogger(TraceLogFilter.class);

  public static final String NO_TRACE = "NO_TRACE";
  protected FilterConfig filterConfig;
  private final PocketTraceProperties traceProperties;
  private static final Set<String> INCLUDE_POINT_SUFFIXES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(".do", ".jsp")));

  public TraceLogFilter(PocketTraceProperties traceProperties) {
    this.traceProperties = traceProperties;
    // All four request-detail switches follow the single includeRequestInfo flag.
    this.setIncludeClientInfo(traceProperties.getAccess().isIncludeRequestInfo());
    this.setIncludeHeaders(traceProperties.getAccess().isIncludeRequestInfo());
    this.setIncludePayload(traceProperties.getAccess().isIncludeRequestInfo());
    this.setIncludeQueryString(traceProperties.getAccess().isIncludeRequestInfo());
  }


  public String getFilterName() {
    return "SpringMvcTraceLogFilter";
  }

  @Override
  protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {

    String path = request.getServletPath();
    boolean enable = true;
    // Paths without a dot are always traced. Dotted paths are traced only when they end in .do or
    // .jsp, so /app/x.js is skipped but /a/b.do is traced.
    if (path.contains(".")) {
      // js css等文件不要输出log
      enable = INCLUDE_POINT_SUFFIXES.stream().anyMatch(path::endsWith);
    }

    if (filterNotDisabled(request) && enable) {
      long st = System.currentTimeMillis();

      // Builds the trace from request headers, then sets request attributes, response headers and
      // the MDC before the chain runs, so downstream logs carry the ids.
      TraceInfo traceInfo = TraceMDCUtil.initTrace(request, response);
      log.info(traceInfo.toString());

      try {
        if (traceProperties.getAccess().isEnable()) {
          ByteArrayOutputStream os = new ByteArrayOutputStream();
          // Bytes written through getOutputStream go both to the client and into os, which is
          // later logged as text.
          HttpServletResponse responseWrapper = loggingResponseWrapper(response, os);
          super.doFilterInternal(request, responseWrapper, filterChain);
          timeLossLog(st, os);
        } else {
          filterChain.doFilter(request, response);
        }
      } finally {
        TraceMDCUtil.clearMDC();
      }
    } else {
      filterChain.doFilter(request, response);
    }
  }

  /**
   * Any non-null value under the NO_TRACE request attribute disables tracing for that request.
   */
  protected boolean filterNotDisabled(HttpServletRequest httpRequest) {
    return httpRequest.getAttribute(NO_TRACE) == null;
  }

  public final void destroy() {
    filterConfig = null;
  }

  private void timeLossLog(long st, ByteArrayOutputStream os) {
    long time = System.currentTimeMillis() - st;
    // Buckets by elapsed milliseconds: under 1000 is normal, under 2000 slow, under 3000 very
    // slow, and anything else extremely slow. For example, 1500 ms takes the second branch. Every
    // bucket logs at debug level.
    if (time < 1000) {
      log.debug("Response: {},正常请求耗时：{}", os, time);
    } else if (time < 2000) {
      log.debug("Response: {},慢请求耗时：{}", os, time);
    } else if (time < 3000) {
      log.debug("Response: {},很慢请求耗时：{}", os, time);
    } else {
      log.debug("Response: {},超慢请求耗时：{}", os, time);
    }
  }


  private HttpServletResponse loggingResponseWrapper(HttpServletResponse response, OutputStream os) {

    return new HttpServletResponseWrapper(response) {
      @Override
      public ServletOutputStream getOutputStream() throws IOException {
        // Each call wraps a fresh tee around the real stream, writing every byte to both targets.
        return new DelegatingServletOutputStream(new TeeOutputStream(super.getOutputStream(), os));
      }
    };
  }

  public static class DelegatingServletOutputStream extends ServletOutputStream {

    private final OutputStream targetStream;

    public DelegatingServletOutputStream(OutputStream targetStream) {
      Assert.notNull(targetStream, "Target OutputStream must not be null");
      this.targetStream = targetStream;
    }

    public void write(int b) throws IOException {
      this.targetStream.write(b);
    }

    public void flush() throws IOException {
      super.flush();
      this.targetStream.flush();
    }

    public void close() throws IOException {
      super.close();
      this.targetStream.close();
    }

    public boolean isReady() {
      return true;
    }

    /**
     * Non-blocking writes are not supported, and isReady always reports true.
     */
    public void setWriteListener(WriteListener writeListener) {
      throw new UnsupportedOperationException();
    }
  }

}
