package com.velsavio.oneringandroid.logger

import android.util.Log

/**
 * Levels in rising order, each with its android.util.Log priority.
 */
enum class LogLevel(val priority: Int) {
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR),
}
