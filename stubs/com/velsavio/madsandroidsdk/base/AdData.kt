/*
 * Plain stand-in for the MAds ad-mediation SDK (an ad service; not part of this build): the ad
 * formats and the data its listener events carry, as MAdsSDK and the Unity plug-in read them.
 */
package com.velsavio.madsandroidsdk.base

enum class AdFormat {
    Banner,
    Interstitial,
    RewardedVideo
}

class MediationAdInfo(
    private val adUnitId: String?,
    private val requestId: String?,
    private val networkName: String?,
    private val networkPlacement: String?
) {
    fun getAdUnitId(): String? = adUnitId

    fun getRequestId(): String? = requestId

    fun getNetworkName(): String? = networkName

    fun getNetworkPlacement(): String? = networkPlacement

    /** No post-bid auction runs in the stand-in. */
    fun getPostBidPercentage(): Double? = null
}

class ImpressionData(private val currency: String?, private val revenue: Double) {
    fun getCurrency(): String? = currency

    fun getRevenue(): Double = revenue
}

/** The reward of a shown rewarded video: the reward token the show was given. */
class Reward(val rewardToken: Map<String, String>?)
