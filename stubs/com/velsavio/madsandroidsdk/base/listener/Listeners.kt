/*
 * Plain stand-in for the MAds ad-mediation SDK (an ad service; not part of this build): the
 * initialization and ad event listeners that MAdsSDK and the Unity plug-in implement.
 */
package com.velsavio.madsandroidsdk.base.listener

import com.velsavio.madsandroidsdk.base.ImpressionData
import com.velsavio.madsandroidsdk.base.MediationAdInfo
import com.velsavio.madsandroidsdk.base.Reward

class InitializationFailure(val reason: String, val message: String)

interface IMAdsInitializationListener {
    fun onInitialized()

    fun onFailedToInitialize(failureReason: InitializationFailure)
}

interface IMediationAdEventListener {
    fun onAdLoaded(adInfo: MediationAdInfo)

    fun onAdLoadFailed(adInfo: MediationAdInfo, error: String)

    fun onAdShown(adInfo: MediationAdInfo, entryPointId: String)

    fun onAdShowFailed(adInfo: MediationAdInfo, error: String, entryPointId: String)

    fun onAdImpressionRegistered(adInfo: MediationAdInfo, impressionData: ImpressionData, entryPointId: String)

    fun onAdClicked(adInfo: MediationAdInfo, entryPointId: String)

    fun onAdDismissed(adInfo: MediationAdInfo, entryPointId: String)
}

interface IMediationAdBannerEventListener : IMediationAdEventListener {
    fun onAdExpanded(adInfo: MediationAdInfo, entryPointId: String)

    fun onAdCollapsed(adInfo: MediationAdInfo, entryPointId: String)
}

interface IMediationAdRewardedVideoEventListener : IMediationAdEventListener {
    fun onAdRewarded(adInfo: MediationAdInfo, reward: Reward, entryPointId: String)
}
