/*
 * Declares the callbacks through which ad lifecycle events reach the host side. In the shown code,
 * MAdsAdsManagementWrapper's listener is the only caller. It invokes one method per SDK event and
 * sets adFormat to the id of the format its listener was built for.
 */
package com.velsavio.madsunityplugin

interface MAdsAdsAdEventCallback {
    fun onAdLoaded(
        adFormat: Int,
        adUnitId: String?,
        requestId: String?,
        network: String?,
        placementId: String?
    )

    /**
     * Unlike the other events, a load failure carries only the request id and the error text, with
     * no ad unit, network or placement.
     */
    fun onAdFailedToLoad(adFormat: Int, requestId: String?, error: String?)

    /**
     * postBidPercentage is non-null here because the wrapper passes 0.0 when the SDK reports none,
     * so 0.0 can mean either a real zero or no value.
     */
    fun onAdShown(
        adFormat: Int,
        adUnitId: String?,
        requestId: String?,
        network: String?,
        placementId: String?,
        entryPointId: String?,
        postBidPercentage: Double
    )

    fun onAdShowFailed(
        adFormat: Int,
        adUnitId: String?,
        requestId: String?,
        network: String?,
        placementId: String?,
        entryPointId: String?,
        error: String?
    )

    fun onAdClicked(
        adFormat: Int,
        adUnitId: String?,
        requestId: String?,
        network: String?,
        placementId: String?,
        entryPointId: String?
    )

    /**
     * Currency and revenue come from the SDK's impression data, and postBidPercentage falls back
     * to 0.0 as in onAdShown.
     */
    fun onAdImpressionRegistered(
        adFormat: Int,
        adUnitId: String?,
        requestId: String?,
        network: String?,
        placementId: String?,
        entryPointId: String?,
        currency: String?,
        revenue: Double,
        postBidPercentage: Double
    )

    fun onAdDismissed(
        adFormat: Int,
        adUnitId: String?,
        requestId: String?,
        network: String?,
        placementId: String?,
        entryPointId: String?
    )

    /**
     * The reward itself is not passed on; this reports only which ad and entry point granted it.
     */
    fun onAdRewarded(
        adFormat: Int,
        adUnitId: String?,
        requestId: String?,
        network: String?,
        placementId: String?,
        entryPointId: String?
    )

    fun onAdExpanded(
        adFormat: Int,
        adUnitId: String?,
        requestId: String?,
        network: String?,
        placementId: String?,
        entryPointId: String?
    )

    fun onAdCollapsed(
        adFormat: Int,
        adUnitId: String?,
        requestId: String?,
        network: String?,
        placementId: String?,
        entryPointId: String?
    )
}
