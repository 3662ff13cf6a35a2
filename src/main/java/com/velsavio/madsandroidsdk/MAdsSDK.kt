package com.velsavio.madsandroidsdk

import com.velsavio.madsandroidsdk.base.adunit.BannersAdHandler
import com.velsavio.madsandroidsdk.base.adunit.InterstitialsAdHandler
import com.velsavio.madsandroidsdk.base.adunit.RewardedVideosAdHandler
import com.velsavio.madsandroidsdk.base.listener.IMAdsInitializationListener
import com.velsavio.madsandroidsdk.base.listener.IMediationAdBannerEventListener
import com.velsavio.madsandroidsdk.base.listener.IMediationAdEventListener
import com.velsavio.madsandroidsdk.base.listener.IMediationAdRewardedVideoEventListener
import com.velsavio.madsandroidsdk.mediation.SdkState
import com.velsavio.madsandroidsdk.parameters.MAdsSetup
import com.velsavio.madsandroidsdk.privacy.DataProtectionPolicyDoNotSell
import com.velsavio.madsandroidsdk.privacy.DataProtectionPolicyGDPR

/**
 * Object containing functions to allow for SDK integration and usage.
 */
public object MAdsSDK {

    /**
     * Initializes the SDK with the given setup and listener.
     *
     * @param setup: (MAdsSetup) contains the setup data.
     * @param madsInitializationListener: listener used to notify setup success or an error has occurred.
     */
    @JvmStatic
    public fun initialize(setup: MAdsSetup, madsInitializationListener: IMAdsInitializationListener) {
        // A new SdkState instance is built on each call, while the other methods read SdkState's
        // shared fields.
        SdkState().initialize(setup, madsInitializationListener)
    }

    /**
     * Checks if the SDK has been initialized.
     *
     * @return (Boolean) true if initialized, false otherwise.
     */
    @JvmStatic
    public fun isInitialized(): Boolean {
        // False while mediationManager is null, e.g. before initialize has set it.
        return SdkState.mediationManager?.isInitialized() ?: false
    }

    /**
     * By setting a do not sell policy, then optional COPPA enablement and GoogleFamilySDK enablement is respected too.
     *
     * @param optOut: a boolean indicating the policy state.
     */
    @JvmStatic
    public fun setDoNotSellDataProtectionPolicy(optOut: Boolean) {
        // Carries the current COPPA and family SDK flags over, so switching policy type does not
        // reset them.
        val dataProtectionPolicy = DataProtectionPolicyDoNotSell(optOut).apply {
            coppaEnabled = SdkState.dataProtectionPolicy.coppaEnabled
            ironSourceGoogleFamilySDKEnabled = SdkState.dataProtectionPolicy.ironSourceGoogleFamilySDKEnabled
        }
        // Stored first so it is kept even when mediationManager is null and the forward below is
        // skipped.
        SdkState.dataProtectionPolicy = dataProtectionPolicy
        SdkState.mediationManager?.setDataProtectionPolicy(dataProtectionPolicy)
    }

    /**
     * By setting a GDPR data protection policy, then optional COPPA enablement and GoogleFamilySDK enablement is respected too.
     *
     * @param optIn: a boolean indicating the user consent status.
     */
    @JvmStatic
    public fun setGDPRDataProtectionPolicy(optIn: Boolean) {
        // Same carry-over of COPPA and family SDK flags as the do not sell policy.
        val dataProtectionPolicy = DataProtectionPolicyGDPR(optIn).apply {
            coppaEnabled = SdkState.dataProtectionPolicy.coppaEnabled
            ironSourceGoogleFamilySDKEnabled = SdkState.dataProtectionPolicy.ironSourceGoogleFamilySDKEnabled
        }
        // Stored before forwarding; with no mediationManager only this assignment takes effect.
        SdkState.dataProtectionPolicy = dataProtectionPolicy
        SdkState.mediationManager?.setDataProtectionPolicy(dataProtectionPolicy)
    }

    /**
     * Sets a userId string that is optional.
     *
     * @param userId: a non null string with a user unique identifier.
     */
    @JvmStatic
    public fun setUserId(userId: String) {
        // Kept in SdkState even when mediationManager is null and the forward below is skipped.
        SdkState.userId = userId
        SdkState.mediationManager?.setUserId(userId)
    }

    /**
     * Gets the name of the mediation in use.
     *
     * @return (String) the name of the mediation (String.empty if none)
     */
    @JvmStatic
    public fun getMediationName(): String {
        // Empty when either mediationManager or its mediation is null.
        return SdkState.mediationManager?.mediation?.mediationName.orEmpty()
    }

    /**
     * Shows a mediation network debugger.
     */
    @JvmStatic
    public fun showMediationDebugger() {
        // Does nothing while mediationManager is null.
        SdkState.mediationManager?.showDebugger()
    }

    /**
     * Gets a banner ad handler for method delegation
     *
     * @param adEventLister: listener used to acknowledge some banner ad events
     * @return (BannersAdHandler) the static object deals with a banner ad
     */
    @JvmStatic
    public fun getBannerAdHandler(adEventLister: IMediationAdBannerEventListener): BannersAdHandler {
        // BannersAdHandler is an object, so every call returns the same instance and sets the
        // listener on it. The handler is not per caller.
        val bannersAdsHandler = BannersAdHandler
        bannersAdsHandler.setEventListener(adEventLister)
        return bannersAdsHandler
    }

    /**
     * Gets an interstitial ad handler for method delegation
     *
     * @param adEventLister: listener used to acknowledge some interstitial ad events
     * @return (InterstitialsAdHandler) the static object deals with an interstitial ad
     */
    @JvmStatic
    public fun getInterstitialAdHandler(adEventLister: IMediationAdEventListener): InterstitialsAdHandler {
        // Same shared-instance behaviour as the banner handler. The listener is set on the single
        // InterstitialsAdHandler object.
        val interstitialsAdsHandler = InterstitialsAdHandler
        interstitialsAdsHandler.setEventListener(adEventLister)
        return interstitialsAdsHandler
    }

    /**
     * Gets a rewarded video ad handler for method delegation
     *
     * @param adEventLister: listener used to acknowledge some rewarded video ad events
     * @return (RewardedVideosAdHandler) the static object deals with a rewarded video ad
     */
    @JvmStatic
    public fun getRewardedVideoAdHandler(adEventLister: IMediationAdRewardedVideoEventListener): RewardedVideosAdHandler {
        // Same shared-instance behaviour. All callers receive the one RewardedVideosAdHandler
        // object.
        val rewardedVideosAdHandler = RewardedVideosAdHandler
        rewardedVideosAdHandler.setEventListener(adEventLister)
        return rewardedVideosAdHandler
    }

}
