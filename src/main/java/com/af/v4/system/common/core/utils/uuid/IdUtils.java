/*
 * Generates a random UUID and strips its hyphens, giving 32 lowercase hex characters.
 */
package com.af.v4.system.common.core.utils.uuid;

import java.util.UUID;

/**
 * ID 生成工具
 *
 */
public class IdUtils {

    private IdUtils() {
    }

    /**
     * 生成去掉横线的简化 UUID
     *
     * @return 32 位小写十六进制字符串
     */
    public static String fastSimpleUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
