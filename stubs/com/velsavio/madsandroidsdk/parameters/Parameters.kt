/*
 * Plain stand-in for the MAds ad-mediation SDK (an ad service; not part of this build): the setup,
 * segmentation, content rating and load/show parameters, plain holders of what they are given.
 */
package com.velsavio.madsandroidsdk.parameters

import com.velsavio.madsandroidsdk.privacy.DataProtectionPolicy

class MAdsSetup private constructor(builder: Builder) {
    val madsAppKey: String = builder.madsAppKey
    val dataProtectionPolicy: DataProtectionPolicy = builder.dataProtectionPolicy
    val childrenPrivacyProtection: Boolean? = builder.childrenPrivacyProtection
    val ironSourceGoogleFamilySDK: Boolean = builder.ironSourceGoogleFamilySDK
    val contentRating: ContentRating? = builder.contentRating
    val mediationSegmentName: String? = builder.mediationSegmentName
    val mediationSegments: Map<String, String>? = builder.mediationSegments
    val debugLogs: Boolean = builder.debugLogs
    val testMode: Boolean = builder.testMode
    val advertisingId: String? = builder.advertisingId
    val androidId: String? = builder.androidId
    val segmentation: Segmentation? = builder.segmentation

    class Builder(internal val madsAppKey: String, internal val dataProtectionPolicy: DataProtectionPolicy) {
        internal var childrenPrivacyProtection: Boolean? = null
        internal var ironSourceGoogleFamilySDK = false
        internal var contentRating: ContentRating? = null
        internal var mediationSegmentName: String? = null
        internal var mediationSegments: Map<String, String>? = null
        internal var debugLogs = false
        internal var testMode = false
        internal var advertisingId: String? = null
        internal var androidId: String? = null
        internal var segmentation: Segmentation? = null

        fun setChildrenPrivacyProtection(value: Boolean?) = apply { childrenPrivacyProtection = value }

        fun setIronSourceGoogleFamilySDK(value: Boolean) = apply { ironSourceGoogleFamilySDK = value }

        fun setContentRating(value: ContentRating?) = apply { contentRating = value }

        fun setMediationSegmentName(value: String?) = apply { mediationSegmentName = value }

        fun setMediationSegments(value: Map<String, String>?) = apply { mediationSegments = value }

        fun setDebugLogs(value: Boolean) = apply { debugLogs = value }

        fun setTestMode(value: Boolean) = apply { testMode = value }

        fun setAdvertisingId(value: String?) = apply { advertisingId = value }

        fun setAndroidId(value: String?) = apply { androidId = value }

        fun setSegmentation(value: Segmentation?) = apply { segmentation = value }

        fun build() = MAdsSetup(this)
    }
}

class Segmentation private constructor(val values: Map<String, Any>) {
    class Builder {
        private val values = LinkedHashMap<String, Any>()

        fun setString(key: String, value: String) = apply { values[key] = value }

        fun setBool(key: String, value: Boolean) = apply { values[key] = value }

        fun setDouble(key: String, value: Double) = apply { values[key] = value }

        fun setInt(key: String, value: Int) = apply { values[key] = value }

        fun build() = Segmentation(LinkedHashMap(values))
    }
}

/** The highest content rating of the ads shown; ids without a rating give null. */
enum class ContentRating(val id: Int) {
    G(0),
    PG(1),
    T(2),
    MA(3);

    companion object {
        @JvmStatic
        fun getContentRatingFromId(id: Int): ContentRating? = entries.firstOrNull { it.id == id }
    }
}

class AdLoadParameters

class AdShowParameters private constructor(val entryPointId: String?, val rewardToken: Map<String, String>?) {
    class Builder {
        private var entryPointId: String? = null
        private var rewardToken: Map<String, String>? = null

        fun setEntryPointId(value: String?) = apply { entryPointId = value }

        fun setRewardToken(value: Map<String, String>?) = apply { rewardToken = value }

        fun build() = AdShowParameters(entryPointId, rewardToken)
    }
}
