/*
 * Plain stand-in for the MAds ad-mediation SDK (an ad service; not part of this build): the ad
 * handlers for banners, interstitials and rewarded videos. They show no ads and reach no network.
 * A load after initialization completes on the main looper with an ad info; a show of a loaded ad
 * raises shown and impression (revenue 0), then for full-screen formats rewarded (rewarded videos)
 * and dismissed, which uses the ad up. No bids are made, so the best ad value is 0.
 */
package com.velsavio.madsandroidsdk.base.adunit

import android.os.Handler
import android.os.Looper
import com.velsavio.madsandroidsdk.base.AdFormat
import com.velsavio.madsandroidsdk.base.ImpressionData
import com.velsavio.madsandroidsdk.base.MediationAdInfo
import com.velsavio.madsandroidsdk.base.Reward
import com.velsavio.madsandroidsdk.base.interfaces.IAdHandler
import com.velsavio.madsandroidsdk.base.interfaces.IBannerAdHandler
import com.velsavio.madsandroidsdk.base.listener.IMediationAdBannerEventListener
import com.velsavio.madsandroidsdk.base.listener.IMediationAdEventListener
import com.velsavio.madsandroidsdk.base.listener.IMediationAdRewardedVideoEventListener
import com.velsavio.madsandroidsdk.mediation.SdkState
import com.velsavio.madsandroidsdk.parameters.AdLoadParameters
import com.velsavio.madsandroidsdk.parameters.AdShowParameters
import com.velsavio.madsandroidsdk.utils.BannerPosition
import java.util.UUID

abstract class AdHandler<T : IMediationAdEventListener> internal constructor(
    private val adFormat: AdFormat,
    private val fullScreen: Boolean
) : IAdHandler<T> {
    var eventListener: T? = null
        private set
    private var loading: MediationAdInfo? = null
    private var loaded: MediationAdInfo? = null
    protected var shown = false

    override fun setEventListener(listener: T) {
        eventListener = listener
    }

    override fun loadAd(parameters: AdLoadParameters) {
        val manager = SdkState.mediationManager
        val requestId = UUID.randomUUID().toString()
        if (manager == null || !manager.isInitialized()) {
            post { eventListener?.onAdLoadFailed(MediationAdInfo(null, requestId, null, null), "The SDK is not initialized") }
            return
        }
        val adInfo = MediationAdInfo(
            "${manager.setup.madsAppKey}/${adFormat.name}",
            requestId,
            manager.mediation?.mediationName,
            adFormat.name
        )
        loading = adInfo
        post {
            // A release or a newer load drops this one.
            if (loading === adInfo) {
                loading = null
                loaded = adInfo
                eventListener?.onAdLoaded(adInfo)
            }
        }
    }

    override fun showAd(parameters: AdShowParameters) {
        val entryPointId = parameters.entryPointId.orEmpty()
        val adInfo = loaded
        if (adInfo == null) {
            post { eventListener?.onAdShowFailed(MediationAdInfo(null, null, null, null), "No ad is loaded", entryPointId) }
            return
        }
        shown = true
        if (fullScreen) loaded = null
        post {
            eventListener?.onAdShown(adInfo, entryPointId)
            eventListener?.onAdImpressionRegistered(adInfo, ImpressionData("USD", 0.0), entryPointId)
            if (fullScreen) {
                onShowEnding(adInfo, parameters, entryPointId)
                shown = false
                eventListener?.onAdDismissed(adInfo, entryPointId)
            }
        }
    }

    /** Called after the impression of a full-screen ad, before it is dismissed. */
    protected open fun onShowEnding(adInfo: MediationAdInfo, parameters: AdShowParameters, entryPointId: String) {}

    override fun isReady(): Boolean = loaded != null

    override fun isLoading(): Boolean = loading != null

    override fun isShowing(): Boolean = shown

    override fun release() {
        loading = null
        loaded = null
        shown = false
    }

    override fun getBestAdValue(): Double = 0.0

    private fun post(event: () -> Unit) {
        Handler(Looper.getMainLooper()).post(event)
    }
}

object InterstitialsAdHandler : AdHandler<IMediationAdEventListener>(AdFormat.Interstitial, fullScreen = true)

object RewardedVideosAdHandler : AdHandler<IMediationAdRewardedVideoEventListener>(AdFormat.RewardedVideo, fullScreen = true) {
    override fun onShowEnding(adInfo: MediationAdInfo, parameters: AdShowParameters, entryPointId: String) {
        eventListener?.onAdRewarded(adInfo, Reward(parameters.rewardToken), entryPointId)
    }
}

object BannersAdHandler : AdHandler<IMediationAdBannerEventListener>(AdFormat.Banner, fullScreen = false),
    IBannerAdHandler<IMediationAdBannerEventListener> {
    var position: BannerPosition = BannerPosition.BOTTOM_CENTER_HORIZONTAL
        private set
    var width = 0f
        private set
    var height = 0f
        private set
    private var hidden = false

    override fun setBannerPosition(position: BannerPosition) {
        this.position = position
    }

    override fun setBannerSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }

    override fun showAd(parameters: AdShowParameters) {
        hidden = false
        super.showAd(parameters)
    }

    override fun hideBanner() {
        hidden = true
        shown = false
    }

    override fun isHidden(): Boolean = hidden

    override fun destroyAd() {
        release()
        hidden = false
    }
}
