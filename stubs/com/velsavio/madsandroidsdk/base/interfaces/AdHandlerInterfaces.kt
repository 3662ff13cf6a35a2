/*
 * Plain stand-in for the MAds ad-mediation SDK (an ad service; not part of this build): the ad
 * handler interfaces the Unity plug-in calls, T being the handler's event listener type.
 */
package com.velsavio.madsandroidsdk.base.interfaces

import com.velsavio.madsandroidsdk.parameters.AdLoadParameters
import com.velsavio.madsandroidsdk.parameters.AdShowParameters
import com.velsavio.madsandroidsdk.utils.BannerPosition

interface IAdHandler<T> {
    fun setEventListener(listener: T)

    fun loadAd(parameters: AdLoadParameters)

    fun showAd(parameters: AdShowParameters)

    fun isReady(): Boolean

    fun isLoading(): Boolean

    fun isShowing(): Boolean

    fun release()

    fun getBestAdValue(): Double
}

interface IBannerAdHandler<T> : IAdHandler<T> {
    fun setBannerPosition(position: BannerPosition)

    fun setBannerSize(width: Float, height: Float)

    fun hideBanner()

    fun isHidden(): Boolean

    fun destroyAd()
}
