/*
 * Exposes Int-keyed @JvmStatic calls that forward to the MAdsSDK ad handlers and relays the
 * handlers' events back through one registered callback. Each public call resolves a handler
 * through getAdHandler, which maps a format id to the banner, interstitial or rewarded-video
 * handler and passes along that format's own listener. An unknown id gives null, and the call then
 * returns false or 0.0, or does nothing. The three listeners are created lazily and reused, and
 * each stamps its events with its format id. Events raised before setAdEventListener is called are
 * dropped, since the callback field starts as null.
 */
package com.velsavio.madsunityplugin

import com.velsavio.madsandroidsdk.MAdsSDK
import com.velsavio.madsandroidsdk.base.ImpressionData
import com.velsavio.madsandroidsdk.base.MediationAdInfo
import com.velsavio.madsandroidsdk.base.Reward
import com.velsavio.madsandroidsdk.base.interfaces.IAdHandler
import com.velsavio.madsandroidsdk.base.interfaces.IBannerAdHandler
import com.velsavio.madsandroidsdk.base.listener.IMediationAdBannerEventListener
import com.velsavio.madsandroidsdk.base.listener.IMediationAdRewardedVideoEventListener
import com.velsavio.madsandroidsdk.parameters.AdLoadParameters
import com.velsavio.madsandroidsdk.parameters.AdShowParameters
import com.velsavio.madsunityplugin.utils.MAdsSDKWrapperUtils

object MAdsAdsManagementWrapper {

    /**
     * This is the single sink shared by all three listeners. Each setAdEventListener call replaces
     * it rather than adding to it. Every event reads it afresh, so a replacement also takes effect
     * for listeners already handed to the SDK.
     */
    private var mAdsAdsAdEventCallback: MAdsAdsAdEventCallback? = null

    /**
     * One class implements both the banner and the rewarded-video listener interfaces, so the same
     * type can be handed to every handler getter. adFormat is fixed at construction and is the
     * only thing that tells events from different formats apart.
     */
    private class AdEventListener(private val adFormat: Int)
        : IMediationAdBannerEventListener, IMediationAdRewardedVideoEventListener {

        override fun onAdLoaded(adInfo: MediationAdInfo) {
            MAdsAdsManagementWrapper.mAdsAdsAdEventCallback?.onAdLoaded(
                adFormat,
                adInfo.getAdUnitId(),
                adInfo.getRequestId(),
                adInfo.getNetworkName(),
                adInfo.getNetworkPlacement()
            )
        }

        /**
         * Only the request id and the error are forwarded, while the unit, network and placement
         * in adInfo are dropped.
         */
        override fun onAdLoadFailed(adInfo: MediationAdInfo, error: String) {
            MAdsAdsManagementWrapper.mAdsAdsAdEventCallback?.onAdFailedToLoad(
                adFormat,
                adInfo.getRequestId(),
                error
            )
        }

        /**
         * A null post-bid percentage from the SDK becomes 0.0 because the callback takes a
         * non-null Double.
         */
        override fun onAdShown(adInfo: MediationAdInfo, entryPointId: String) {
            MAdsAdsManagementWrapper.mAdsAdsAdEventCallback?.onAdShown(
                adFormat,
                adInfo.getAdUnitId(),
                adInfo.getRequestId(),
                adInfo.getNetworkName(),
                adInfo.getNetworkPlacement(),
                entryPointId,
                adInfo.getPostBidPercentage() ?: 0.0
            )
        }

        override fun onAdShowFailed(adInfo: MediationAdInfo, error: String, entryPointId: String) {
            MAdsAdsManagementWrapper.mAdsAdsAdEventCallback?.onAdShowFailed(
                adFormat,
                adInfo.getAdUnitId(),
                adInfo.getRequestId(),
                adInfo.getNetworkName(),
                adInfo.getNetworkPlacement(),
                entryPointId,
                error
            )
        }

        override fun onAdImpressionRegistered(
            adInfo: MediationAdInfo,
            impressionData: ImpressionData,
            entryPointId: String
        ) {
            MAdsAdsManagementWrapper.mAdsAdsAdEventCallback?.onAdImpressionRegistered(
                adFormat,
                adInfo.getAdUnitId(),
                adInfo.getRequestId(),
                adInfo.getNetworkName(),
                adInfo.getNetworkPlacement(),
                entryPointId,
                impressionData.getCurrency(),
                impressionData.getRevenue(),
                adInfo.getPostBidPercentage() ?: 0.0
            )
        }

        override fun onAdClicked(adInfo: MediationAdInfo, entryPointId: String) {
            MAdsAdsManagementWrapper.mAdsAdsAdEventCallback?.onAdClicked(
                adFormat,
                adInfo.getAdUnitId(),
                adInfo.getRequestId(),
                adInfo.getNetworkName(),
                adInfo.getNetworkPlacement(),
                entryPointId
            )
        }

        override fun onAdDismissed(adInfo: MediationAdInfo, entryPointId: String) {
            MAdsAdsManagementWrapper.mAdsAdsAdEventCallback?.onAdDismissed(
                adFormat,
                adInfo.getAdUnitId(),
                adInfo.getRequestId(),
                adInfo.getNetworkName(),
                adInfo.getNetworkPlacement(),
                entryPointId
            )
        }

        /**
         * The Reward argument is not forwarded.
         */
        override fun onAdRewarded(adInfo: MediationAdInfo, reward: Reward, entryPointId: String) {
            MAdsAdsManagementWrapper.mAdsAdsAdEventCallback?.onAdRewarded(
                adFormat,
                adInfo.getAdUnitId(),
                adInfo.getRequestId(),
                adInfo.getNetworkName(),
                adInfo.getNetworkPlacement(),
                entryPointId
            )
        }

        override fun onAdExpanded(adInfo: MediationAdInfo, entryPointId: String) {
            MAdsAdsManagementWrapper.mAdsAdsAdEventCallback?.onAdExpanded(
                adFormat,
                adInfo.getAdUnitId(),
                adInfo.getRequestId(),
                adInfo.getNetworkName(),
                adInfo.getNetworkPlacement(),
                entryPointId
            )
        }

        override fun onAdCollapsed(adInfo: MediationAdInfo, entryPointId: String) {
            MAdsAdsManagementWrapper.mAdsAdsAdEventCallback?.onAdCollapsed(
                adFormat,
                adInfo.getAdUnitId(),
                adInfo.getRequestId(),
                adInfo.getNetworkName(),
                adInfo.getNetworkPlacement(),
                entryPointId
            )
        }

    }

    // LISTENERS
    // --------------------------------------------------

    private val bannerEventListener: AdEventListener by lazy {
        // Because creation is lazy, a listener exists only once its format is first requested. The
        // same instance is then passed on every later getAdHandler call for that format.
        AdEventListener(MAdsSDKWrapperUtils.MAdsWrapperAdFormat.Banners.id)
    }

    private val interstitialEventListener: AdEventListener by lazy {
        AdEventListener(MAdsSDKWrapperUtils.MAdsWrapperAdFormat.Interstitials.id)
    }

    private val rvEventListener: AdEventListener by lazy {
        AdEventListener(MAdsSDKWrapperUtils.MAdsWrapperAdFormat.RewardedVideos.id)
    }

    // --------------------------------------------------
    // LISTENERS

    // PUBLIC
    // --------------------------------------------------
    @JvmStatic
    fun setAdEventListener(listener: MAdsAdsAdEventCallback) {
        // The parameter is non-null, so this method cannot clear the callback once it is set.
        this.mAdsAdsAdEventCallback = listener
    }

    @JvmStatic
    fun getBestAdValue(adFormat: Int): Double {
        // getAdHandler compares adFormat against the three format ids in turn and asks MAdsSDK for
        // the matching handler, passing that format's listener. A handler that is not of the
        // requested type becomes null through as? instead of throwing.
        val adHandler: IAdHandler<*>? = this.getAdHandler(adFormat)
        // An unknown format id yields 0.0, which callers cannot tell apart from a handler that
        // reports 0.0.
        if (adHandler != null) return adHandler.getBestAdValue()
        return 0.0
    }

    @JvmStatic
    fun isLoading(adFormat: Int): Boolean {
        val adHandler: IAdHandler<*>? = this.getAdHandler(adFormat)
        if (adHandler != null) return adHandler.isLoading()
        return false
    }

    @JvmStatic
    fun isShowing(adFormat: Int): Boolean {
        val adHandler: IAdHandler<*>? = this.getAdHandler(adFormat)
        if (adHandler != null) return adHandler.isShowing()
        return false
    }

    @JvmStatic
    fun isReady(adFormat: Int): Boolean {
        val adHandler: IAdHandler<*>? = this.getAdHandler(adFormat)
        if (adHandler != null) return adHandler.isReady()

        return false
    }

    @JvmStatic
    fun loadAd(adFormat: Int): Boolean {
        val adHandler: IAdHandler<*>? = this.getAdHandler(adFormat)
        if (adHandler != null) {
            // Default load parameters are always used. True means only that a handler was found
            // and asked to load; the outcome arrives later through onAdLoaded or onAdFailedToLoad.
            adHandler.loadAd(AdLoadParameters())
            return true
        }

        return false
    }

    @JvmStatic
    fun showAd(adFormat: Int, entryPointId: String?, rewardToken: HashMap<String, String>?): Boolean {
        val adHandler: IAdHandler<*>? = this.getAdHandler(adFormat)

        if (adHandler != null) {
            // The entry point and the reward token may both be null, and showBanner always passes
            // a null token.
            val request = AdShowParameters.Builder()
                .setEntryPointId(entryPointId)
                .setRewardToken(rewardToken)
                .build()

            // As in loadAd, true reports dispatch only; success or failure arrives later as
            // onAdShown or onAdShowFailed.
            adHandler.showAd(request)
            return true
        }

        return false
    }

    @JvmStatic
    fun release(adFormat: Int) {
        val adHandler: IAdHandler<*>? = this.getAdHandler(adFormat)
        // An unknown format id is ignored without any signal to the caller.
        if (adHandler != null) adHandler.release()
    }

    // Banner methods
    @JvmStatic
    fun isHidden(adFormat: Int): Boolean {
        // Because of the as? cast in getAdHandler, an interstitial or rewarded-video id gives null
        // here unless that handler also implements IBannerAdHandler. The banner methods then
        // return false.
        val bannerAdHandler: IBannerAdHandler<*>? = this.getAdHandler(adFormat)
        if (bannerAdHandler != null) return bannerAdHandler.isHidden()
        return false
    }

    @JvmStatic
    fun showBanner(adFormat: Int, entryPointId: String?, position: Int, width: Float, height: Float): Boolean {

        val bannerAdHandler: IBannerAdHandler<*>? = this.getAdHandler(adFormat)
        if (bannerAdHandler != null) {
            // A position id that getBannerPositionById does not recognise leaves the handler's
            // current position unchanged, while the size is always overwritten. Both are set
            // before showAd so that the banner appears with them.
            MAdsSDKWrapperUtils.MAdsWrapperBannerPosition.getBannerPositionById(position)?.let { bannerAdHandler.setBannerPosition(it) }
            bannerAdHandler.setBannerSize(width, height)
            return this.showAd(adFormat, entryPointId, null)
        }

        return false
    }

    @JvmStatic
    fun hideBanner(adFormat: Int): Boolean {
        val bannerAdHandler: IBannerAdHandler<*>? = this.getAdHandler(adFormat)
        if (bannerAdHandler != null) {
            // Hiding keeps the handler's ad, while removeBanner calls destroyAd instead.
            bannerAdHandler.hideBanner()
            return true
        }

        return false
    }

    @JvmStatic
    fun removeBanner(adFormat: Int): Boolean {
        val bannerAdHandler: IBannerAdHandler<*>? = this.getAdHandler(adFormat)
        if (bannerAdHandler != null) {
            // True means only that destroyAd was called on a banner handler.
            bannerAdHandler.destroyAd()
            return true
        }

        return false
    }

    // --------------------------------------------------
    // PUBLIC

    // PRIVATE
    // --------------------------------------------------
    @Suppress("UNCHECKED_CAST")
    private fun <T : IAdHandler<*>> getAdHandler(adFormat: Int): T? =
        if (adFormat == MAdsSDKWrapperUtils.MAdsWrapperAdFormat.Banners.id)
            (MAdsSDK.getBannerAdHandler(this.bannerEventListener) as? T)
        else if (adFormat == MAdsSDKWrapperUtils.MAdsWrapperAdFormat.Interstitials.id)
            (MAdsSDK.getInterstitialAdHandler(this.interstitialEventListener) as? T)
        else if (adFormat == MAdsSDKWrapperUtils.MAdsWrapperAdFormat.RewardedVideos.id)
            (MAdsSDK.getRewardedVideoAdHandler(this.rvEventListener) as? T)
        else null


    // --------------------------------------------------
    // PRIVATE
}
