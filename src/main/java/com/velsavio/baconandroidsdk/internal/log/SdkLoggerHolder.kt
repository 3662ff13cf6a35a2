/*
 * Keeps one Logger for the whole SDK, created when the object is first used, tagged BaconSDK and
 * set to INFO.
 */
package com.velsavio.baconandroidsdk.internal.log

import com.velsavio.oneringandroid.logger.LogLevel
import com.velsavio.oneringandroid.logger.Logger

internal object SdkLoggerHolder {
    private val defaultTag = "BaconSDK"
    private val logger = Logger()
        .apply {
            setDefaultTag(defaultTag)
            setLogLevel(LogLevel.INFO)
        }

    /**
     * Returns the same instance on every call.
     */
    fun getLogger(): Logger = logger
}
