/*
 * Holds the push service settings: base URL, DES key, and the enable and test switches that
 * PocketUtil checks before it sends. checkInit puts the defaults back for a blank URL or key, and
 * leaves both flags as set.
 */
package cn.com.dalbelia.pocket.support.utils.pocket;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * @description iPocket
 */
@Data
public class PocketProperties {

    private static final String DEFAULT_SERVLET_ROOT = "https://pocket.autoportal.example";

    // 默认 DEFAULT_SERVLET_ROOT
    private String serverRoot = DEFAULT_SERVLET_ROOT;

    private static final String DEFAULT_APP_KEY = "APP_KEY_PLACEHOLDER";

    // 默认 DEFAULT_APP_KEY
    private String appKey = DEFAULT_APP_KEY;

    // 是否可以对外提供服务 default:false
    private boolean enable = false;
    // 是否为测试环境 default:true,  true 为开发 false为生产
    private boolean test = true;

    public void checkInit() {
        if (StringUtils.isBlank(serverRoot)) {
            serverRoot = DEFAULT_SERVLET_ROOT;
        }

        if (StringUtils.isBlank(appKey)) {
            appKey = DEFAULT_APP_KEY;
        }
    }
}
