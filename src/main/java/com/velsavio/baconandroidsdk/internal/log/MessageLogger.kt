/*
 * Turns a LogMessage and its arguments into formatted text and sends it to the shared logger from
 * SdkLoggerHolder, at the level named by the public method called. All five public methods route
 * through logMessage, so formatting and the logger lookup happen in one place.
 */
package com.velsavio.baconandroidsdk.internal.log

import com.velsavio.oneringandroid.logger.LogLevel

internal object MessageLogger {

    private fun logMessage(
        level: LogLevel,
        message: LogMessage,
        vararg args: Any?
    ) {
        // The text is formatted before the logger receives the level, so it is built even for
        // messages the logger may then filter out.
        SdkLoggerHolder.getLogger().log(
            level,
            String.format(message.message, *args)
        )
    }

    fun info(message: LogMessage, vararg args: Any?) {
        logMessage(
            level = LogLevel.INFO,
            message = message,
            args = args
        )
    }

    fun verbose(message: LogMessage, vararg args: Any?) {
        logMessage(
            level = LogLevel.VERBOSE,
            message = message,
            args = args
        )
    }

    fun warn(message: LogMessage, vararg args: Any?) {
        logMessage(
            level = LogLevel.WARN,
            message = message,
            args = args
        )
    }

    /**
     * Unlike the other methods, error accepts only String arguments, so callers must convert
     * values such as error codes to strings first.
     */
    fun error(message: LogMessage, vararg args: String) {
        logMessage(
            level = LogLevel.ERROR,
            message = message,
            args = args
        )
    }

    fun debug(message: LogMessage, vararg args: Any?) {
        logMessage(
            level = LogLevel.DEBUG,
            message = message,
            args = args
        )
    }
}
