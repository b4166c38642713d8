/*
 * Binds every setting under common.utils into one object made of nested groups. Each group is
 * created here, so its field defaults still apply when its section is missing from the
 * configuration.
 */
package cn.com.dalbelia.pocket.support.utils.properties;

import cn.com.dalbelia.pocket.support.utils.http.HttpProperties;
import cn.com.dalbelia.pocket.support.utils.message.MessageProperties;
import cn.com.dalbelia.pocket.support.utils.monitor.MonitorProperties;
import cn.com.dalbelia.pocket.support.utils.phone.PhoneProperties;
import cn.com.dalbelia.pocket.support.utils.phone400.Phone400Properties;
import cn.com.dalbelia.pocket.support.utils.pocket.PocketProperties;
import cn.com.dalbelia.pocket.support.utils.wechat.WechatTemplateProperties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "common.utils")
public class UtilsProperties {

    MonitorProperties monitor = new MonitorProperties();
    MessageProperties message = new MessageProperties();
    WechatTemplateProperties wechat = new WechatTemplateProperties();
    /**
     * Spring Boot binds relaxed names onto these groups, so common.utils.pocket.server-root fills
     * pocket.serverRoot.
     */
    PocketProperties pocket = new PocketProperties();
    /**
     * The binding key comes from the field name, so these HTTP settings live under
     * common.utils.request.
     */
    HttpProperties request = new HttpProperties();
    PhoneProperties phone = new PhoneProperties();
    Phone400Properties phone400 = new Phone400Properties();
}
