/*
 * Shorthands callable on any object; they forward the message to logger.log at ERROR or DEBUG.
 */
package com.velsavio.oneringandroid.logger.base

import com.velsavio.oneringandroid.logger.LogLevel
import com.velsavio.oneringandroid.logger.Logger

fun Any.error(logger: Logger, message: String) {
    logger.log(LogLevel.ERROR, message)
}

fun Any.debug(logger: Logger, message: String) {
    logger.log(LogLevel.DEBUG, message)
}
