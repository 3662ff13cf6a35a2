/*
 * A single shared Logger whose messages go out under the tag OneRing::Network.
 */
package com.velsavio.oneringandroid.network

import com.velsavio.oneringandroid.logger.Logger

internal object NetworkLogger : Logger() {
    init {
        setDefaultTag("OneRing::Network")
    }
}
