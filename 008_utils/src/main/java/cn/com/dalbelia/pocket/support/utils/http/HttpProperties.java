package cn.com.dalbelia.pocket.support.utils.http;

import lombok.Data;

/**
 * @description common.utils.request
 */
@Data
public class HttpProperties {
}
