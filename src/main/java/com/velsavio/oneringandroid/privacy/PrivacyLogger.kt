/*
 * The privacy package's Logger, which writes under the tag OneRing::Privacy.
 */
package com.velsavio.oneringandroid.privacy

import com.velsavio.oneringandroid.logger.Logger

internal val privacyLogger = Logger().apply { setDefaultTag("OneRing::Privacy") }
