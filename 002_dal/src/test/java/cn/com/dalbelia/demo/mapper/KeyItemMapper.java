/*
 * Mapper for dal_key_item; its insert takes keys through the gl_keygen key generator.
 */
package cn.com.dalbelia.demo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

public interface KeyItemMapper extends BaseMapper<KeyItem> {
}
