/*
 * Serializable settings for one ad unit, where every field except adUnitId defaults to null.
 */
package com.velsavio.madsandroidsdk.config

import kotlinx.serialization.Serializable

@Serializable
data class StandardAdUnit(
    val adUnitId: String,
    val retryLimit: Int? = null,
    val loadTimeout: Double? = null,
    val adMobPreloadBuffer: Int? = null,
    val adMobPreloadTimeoutSeconds: Double? = null
){
    companion object
}
