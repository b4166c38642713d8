/*
 * Builds Spring cache keys by putting the target class name, method name and each argument (keyed
 * by its index) in a map, serializing it to JSON, and returning the SHA-256 hex digest.
 */
package cn.com.dalbelia.pocket.support.redis;

import cn.com.dalbelia.pocket.support.core.utils.ObjectConvert;
import cn.hutool.crypto.digest.DigestUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

import org.springframework.cache.interceptor.KeyGenerator;

public class PocketKeyGenerator implements KeyGenerator {

    @Override
    public Object generate(Object target, Method method, Object... params) {
        Map<String, Object> keyMap = new HashMap<>(params.length);
        keyMap.put("class", target.getClass().getName());
        keyMap.put("method", method.getName());
        // Index keys ("0", "1", ...) keep argument positions apart, so swapping two argument
        // values yields a different key.
        IntStream.range(0, params.length).forEach(i -> keyMap.put(String.valueOf(i), params[i]));
        return DigestUtil.sha256Hex(ObjectConvert.toJSONString(keyMap));
    }

}
