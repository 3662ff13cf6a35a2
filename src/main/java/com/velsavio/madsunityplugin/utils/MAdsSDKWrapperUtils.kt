/*
 * Maps the integer ids a caller sends onto the SDK's ad format, mediation and banner position
 * types. Each enum pairs an id with an SDK value, and its companion lookup scans the entries for a
 * matching id, returning null when none has it.
 */
package com.velsavio.madsunityplugin.utils

import com.velsavio.madsandroidsdk.base.AdFormat
import com.velsavio.madsandroidsdk.mediation.Mediation
import com.velsavio.madsandroidsdk.utils.BannerPosition

class MAdsSDKWrapperUtils {
    /**
     * The ids are 1, 2 and 4, so a lookup for 0 or 3 returns null.
     */
    enum class MAdsWrapperAdFormat(
        val id: Int,
        val adFormat: AdFormat
    ) {
        Banners(id = 1, adFormat = AdFormat.Banner),
        Interstitials(id = 2, adFormat = AdFormat.Interstitial),
        RewardedVideos(id = 4, adFormat = AdFormat.RewardedVideo);

        companion object {
            /**
             * For example, id 4 yields AdFormat.RewardedVideo, while id 3 yields null.
             */
            internal fun getAdFormatFromId(id: Int) = entries.firstOrNull { entry -> entry.id == id }?.adFormat
        }
    }

    /**
     * These ids start at 0, unlike the ad format ids.
     */
    enum class MAdsWrapperMediation(
        val id: Int,
        val mediation: Mediation
    ) {
        AdMob(id = 0, mediation = Mediation.AdMob),
        AppLovin(id = 1, mediation = Mediation.AppLovin),
        IronSource(id = 2, mediation = Mediation.IronSource);

        companion object {
            fun getMediationById(id: Int) = entries.firstOrNull { entry -> entry.id == id }?.mediation
        }
    }

    /**
     * Ids 0 to 6 run row by row from top to bottom and from left to right within a row, so 5 is
     * bottom center. The left and right names map to the SDK's start and end positions.
     */
    enum class MAdsWrapperBannerPosition(
        val id: Int,
        val position: BannerPosition
    ) {
        TOP_LEFT(id = 0, position = BannerPosition.TOP_START),
        TOP_CENTER(id = 1, position = BannerPosition.TOP_CENTER_HORIZONTAL),
        TOP_RIGHT(id = 2, position = BannerPosition.TOP_END),
        CENTERED(id = 3, position = BannerPosition.CENTER),
        BOTTOM_LEFT(id = 4, position = BannerPosition.BOTTOM_START),
        BOTTOM_CENTER(id = 5, position = BannerPosition.BOTTOM_CENTER_HORIZONTAL),
        BOTTOM_RIGHT(id = 6, position = BannerPosition.BOTTOM_END);

        companion object {
            /**
             * Any id outside 0 to 6 gives null.
             */
            fun getBannerPositionById(id: Int): BannerPosition? = entries.firstOrNull { entry -> entry.id == id }?.position
        }
    }
}
