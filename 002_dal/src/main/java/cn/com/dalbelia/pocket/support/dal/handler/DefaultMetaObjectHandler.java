/*
 * MyBatis-Plus auto-fill that supplies audit fields only when the entity leaves them null. On
 * insert, createTime and updateTime share one timestamp, isDelete defaults to false and version to
 * 0. On update only updateTime is filled.
 */
package cn.com.dalbelia.pocket.support.dal.handler;

import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;

import java.util.Date;

import org.apache.ibatis.reflection.MetaObject;
import org.springframework.stereotype.Component;

/**
 * 功能：自动填充相关属性。<br>
 */
@Component
public class DefaultMetaObjectHandler implements MetaObjectHandler {

    @Override
    public void insertFill(MetaObject metaObject) {

        // 当前系统时间
        Date currentTime = new Date();
        // A value the caller already set is kept, so imports can carry their own timestamps.
        Object createTime = this.getFieldValByName("createTime", metaObject);
        if (null == createTime) {
            this.setFieldValByName("createTime", currentTime, metaObject);
        }
        Object updateTime = this.getFieldValByName("updateTime", metaObject);
        if (null == updateTime) {
            this.setFieldValByName("updateTime", currentTime, metaObject);
        }
        Object deleted = this.getFieldValByName("isDelete", metaObject);
        if (null == deleted) {
            // New rows start as not deleted, and version starts at 0.
            this.setFieldValByName("isDelete", false, metaObject);
        }
        Object version = this.getFieldValByName("version", metaObject);
        if (null == version) {
            this.setFieldValByName("version", 0, metaObject);
        }
    }

    @Override
    public void updateFill(MetaObject metaObject) {
        // Stamps updateTime, the field insertFill sets, with the update time unless it is already set.
        Object updateTime = this.getFieldValByName("updateTime", metaObject);
        // A non-null updateTime on the entity, such as one loaded from the database, is written
        // back unchanged.
        if (null == updateTime) {
            this.setFieldValByName("updateTime", new Date(), metaObject);
        }
    }

}
