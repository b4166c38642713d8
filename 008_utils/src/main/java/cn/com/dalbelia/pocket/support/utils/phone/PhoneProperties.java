package cn.com.dalbelia.pocket.support.utils.phone;

import lombok.Data;

/**
 * @description common.utils.phone
 */
@Data
public class PhoneProperties {
}
