package cn.com.dalbelia.pocket.support.utils.message;

import cn.hutool.crypto.symmetric.SymmetricCrypto;

import java.nio.charset.StandardCharsets;

/**
 * @description 对称加密
 */
public class Cryptor {

    /**
     * Encrypts data with the key under the named algorithm, for example "DES", and returns it as
     * hex text.
     */
    public static String encode(String data, String key, String algorithm) {
        return new SymmetricCrypto(algorithm, key.getBytes(StandardCharsets.UTF_8)).encryptHex(data, StandardCharsets.UTF_8);
    }
}
