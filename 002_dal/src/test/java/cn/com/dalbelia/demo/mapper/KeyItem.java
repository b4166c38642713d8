/*
 * Entity of dal_key_item whose key comes from the gl_keygen row named key_item instead of the
 * database.
 */
package cn.com.dalbelia.demo.mapper;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.KeySequence;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

@Data
@TableName("dal_key_item")
@KeySequence("key_item")
public class KeyItem {
    /**
     * INPUT: the id must be on the entity before the insert, which the gl_keygen key generator
     * ensures.
     */
    @TableId(type = IdType.INPUT)
    private Long id;
    private String name;
}
