package cn.com.dalbelia.pocket.support.utils.monitor;

import lombok.Data;

/**
 * @description common.utils.monitor
 */
@Data
public class MonitorProperties {
}
