/*
 * Serializes objects to JSON through one shared Jackson mapper and turns Jackson's checked
 * exception into an unchecked one.
 */
package cn.com.dalbelia.pocket.support.core.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * 对象与 JSON 转换
 */
public class ObjectConvert {

    /**
     * With FAIL_ON_EMPTY_BEANS off, an object with no serializable properties is written as {}
     * instead of failing.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    public static String toJSONString(Object object) {
        try {
            return OBJECT_MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
