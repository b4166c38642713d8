package cn.com.dalbelia.pocket.support.utils.wechat;

import lombok.Data;

/**
 * @description common.utils.wechat
 */
@Data
public class WechatTemplateProperties {
}
