/*
 * Holds the base URL of the 400 blacklist sync service, starting at a fixed default root, and
 * checkInit puts that default back whenever the root is left blank.
 */
package cn.com.dalbelia.pocket.support.utils.phone400;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * @description 400临时关闭/开启接口
 */
@Data
public class Phone400Properties {

    private static final String DEFAULT_SERVLET_ROOT = "http://price.autoportal.example";

    // 默认 DEFAULT_SERVLET_ROOT
    private String serverRoot = DEFAULT_SERVLET_ROOT;


    public void checkInit() {
        if (StringUtils.isBlank(serverRoot)) {
            serverRoot = DEFAULT_SERVLET_ROOT;
        }
    }
}
