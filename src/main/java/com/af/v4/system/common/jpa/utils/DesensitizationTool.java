/*
 * The AES instance built once in the constructor is shared by encrypt and processEncryption, so
 * stored values can only be read back with the key they were encrypted with.
 */
package com.af.v4.system.common.jpa.utils;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.symmetric.AES;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 敏感数据加解密：密文以固定前缀保存，未配置密钥时不做处理
 */
@Component
public class DesensitizationTool {

    /**
     * 密文前缀
     */
    public static final String PREFIX = "ENC:";

    private final AES aes;

    public DesensitizationTool(@Value("${af.sensitive.key:}") String key) {
        // The key text is used as raw UTF-8 bytes; the property defaults to an empty value, which
        // leaves aes null.
        this.aes = key.isEmpty() ? null : SecureUtil.aes(key.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 加密一个值，已加密或未配置密钥时原样返回
     *
     * @param value 明文
     * @return 带前缀的密文
     */
    public Object encrypt(Object value) {
        // Non-strings and strings already carrying the prefix pass through, so encrypting a value
        // twice stores the same result as encrypting it once.
        if (aes == null || !(value instanceof String text) || text.startsWith(PREFIX)) {
            return value;
        }
        return PREFIX + aes.encryptBase64(text);
    }

    /**
     * 将查询结果中所有带前缀的密文解密为明文
     *
     * @param array 查询结果
     * @return 解密后的结果
     */
    public JSONArray processEncryption(JSONArray array) {
        if (aes == null) {
            return array;
        }
        for (Object item : array) {
            if (item instanceof JSONObject row) {
                for (String key : row.keySet()) {
                    // Only top-level string values of object rows are checked; the prefix is
                    // stripped before Base64 decryption, and rows are changed in place.
                    if (row.get(key) instanceof String text && text.startsWith(PREFIX)) {
                        row.put(key, aes.decryptStr(text.substring(PREFIX.length())));
                    }
                }
            }
        }
        return array;
    }
}
