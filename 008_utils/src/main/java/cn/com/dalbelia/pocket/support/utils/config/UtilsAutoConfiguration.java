/*
 * Binds UtilsProperties and, in its constructor, hands the pocket and phone400 sections to the
 * static setters of PocketUtil and Phone400Util, so those utilities get their settings when Spring
 * creates this bean.
 */
package cn.com.dalbelia.pocket.support.utils.config;

import cn.com.dalbelia.pocket.support.utils.phone400.Phone400Util;
import cn.com.dalbelia.pocket.support.utils.pocket.PocketUtil;
import cn.com.dalbelia.pocket.support.utils.properties.UtilsProperties;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Binds common.utils.* and hands the settings to the static utils at start-up.
 */
@Configuration
@EnableConfigurationProperties(UtilsProperties.class)
public class UtilsAutoConfiguration {

    public UtilsAutoConfiguration(UtilsProperties utilsProperties) {
        PocketUtil.setProperties(utilsProperties.getPocket());
        Phone400Util.setProperties(utilsProperties.getPhone400());
    }
}
