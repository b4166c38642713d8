/*
 * Holds the name shared by the trace request attribute and response header.
 */
package cn.com.dalbelia.pocket.support.trace;

public final class PocketTraceContant {
    public static final String TRACE_HEADER = "X-POCKET-TRACE";
}
