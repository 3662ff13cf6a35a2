/*
 * Holds a compile-time constant flag for internal logging, turned off.
 */
package com.tellelix.vkquality;

/**
 * 内部日志的编译期开关，默认关闭。
 */
public final class VkQualityLog {
    public static final boolean ENABLED = false;

    private VkQualityLog() {
    }
}
