/*
 * Row of dal_item with a database-generated id and four audit fields filled when null on insert,
 * and update time also on update; DalTest checks that existing values are kept.
 */
package cn.com.dalbelia.demo.mapper;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

@Data
@TableName("dal_item")
public class Item {
    /**
     * AUTO leaves the id to the database's auto-increment and sets it back on the entity after the
     * insert.
     */
    @TableId(type = IdType.AUTO)
    private Long id;
    private String name;
    @TableField(fill = FieldFill.INSERT)
    private Date createTime;
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private Date updateTime;
    @TableField(fill = FieldFill.INSERT)
    private Boolean isDelete;
    @TableField(fill = FieldFill.INSERT)
    private Integer version;
}
