/*
 * A Logger with a settable default tag and a minimum level. Both log and warn pass through write,
 * which keeps only messages at or above that level.
 */
package com.velsavio.oneringandroid.logger

import android.util.Log

/**
 * Writes to android.util.Log under its default tag, dropping messages below its level.
 */
open class Logger {
    private var tag = "OneRing"
    private var level = LogLevel.INFO

    fun setDefaultTag(defaultTag: String) {
        tag = defaultTag
    }

    fun setLogLevel(logLevel: LogLevel) {
        level = logLevel
    }

    fun log(level: LogLevel, message: String) {
        write(level, message, tag)
    }

    fun warn(message: String, tag: String) {
        write(LogLevel.WARN, message, tag)
    }

    private fun write(level: LogLevel, message: String, tag: String) {
        // Levels compare by declaration order, so under the default INFO level both DEBUG and
        // VERBOSE are dropped.
        if (level >= this.level) {
            Log.println(level.priority, tag, message)
        }
    }
}
