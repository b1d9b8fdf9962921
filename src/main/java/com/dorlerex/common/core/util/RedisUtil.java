/*
 * Static Redis helpers over the context's StringRedisTemplate; values are stored through
 * String.valueOf, so null is stored as the text null.
 */
package com.dorlerex.common.core.util;

import com.dorlerex.common.core.util.spring.SpringUtils;

import org.springframework.data.redis.core.StringRedisTemplate;

public class RedisUtil {
    public static boolean setIfAbsent(String key, Object value) {
        // True only when this call created the key; a null reply counts as false.
        return Boolean.TRUE.equals(template().opsForValue().setIfAbsent(key, String.valueOf(value)));
    }

    public static void remove(String key) {
        template().delete(key);
    }

    private static StringRedisTemplate template() {
        return SpringUtils.getBean(StringRedisTemplate.class);
    }
}
