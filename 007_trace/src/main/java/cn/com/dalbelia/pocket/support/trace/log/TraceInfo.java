/*
 * Holds the trace identity for one request hop: the trace id, this hop's pod id and the parent pod
 * id, plus a host name read once per JVM. One constructor rebuilds an existing identity and
 * rejects blanks. The other starts a hop from incoming header values and generates ids as needed.
 */
package cn.com.dalbelia.pocket.support.trace.log;

import cn.com.dalbelia.pocket.support.trace.TraceContant;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.HostInfo;
import cn.hutool.system.SystemUtil;

import java.io.Serializable;

public class TraceInfo implements Serializable {

  private static final long serialVersionUID = 1L;
  private static final HostInfo hostInfo = SystemUtil.getHostInfo();
  private final String traceId;
  private final String podId;
  private final String parentPod;
  private static String hostname;

  static {
    hostname = hostInfo.getName();

    // 10.244.网段内的主机名只保留按"-"分隔的最后三段
    if (hostInfo.getAddress().startsWith("10.244.")) {
      String[] hosts = hostname.split("-");
      hostname = String.format("%s-%s-%s", hosts[hosts.length - 3], hosts[hosts.length - 2], hosts[hosts.length - 1]);
    }
  }

  public TraceInfo(String traceId, String podId, String parentPod) {
    if (StrUtil.hasBlank(traceId, podId, parentPod)) {
      throw new NullPointerException("new Trace fields that do not empty");
    }
    this.traceId = traceId;
    this.podId = podId;
    this.parentPod = parentPod;
  }

  /**
   * A blank traceId starts a new trace whose id also serves as the parent. A blank parent alone
   * falls back to the traceId. The podId is always freshly generated.
   */
  public TraceInfo(String traceId, String parentPod) {
    if (StrUtil.isBlank(traceId)) {
      traceId = IdUtil.objectId();
      parentPod = traceId;
    } else {
      if (StrUtil.isBlank(parentPod)) {
        parentPod = traceId;
      }
    }

    podId = IdUtil.objectId();
    this.traceId = traceId;
    this.parentPod = parentPod;
  }

  public String getTraceId() {
    return traceId;
  }

  public String getPodId() {
    return podId;
  }

  public String getParentPod() {
    return parentPod;
  }

  public String getHostname() {
    return hostname;
  }

  public String getOriginHostname() {
    return hostInfo.getName();
  }

  @Override
  public final String toString() {
    return String.format(TraceContant.CREATE_LOG_FOMATTER, traceId, parentPod, podId);
  }
}
