package cn.com.dalbelia.pocket.support.utils.message;

import lombok.Data;

/**
 * @description common.utils.message
 */
@Data
public class MessageProperties {
}
