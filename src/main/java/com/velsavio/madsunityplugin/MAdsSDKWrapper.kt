/*
 * Bridges a caller that passes plain ints, strings and a JSON string into the MAdsSDK setup.
 * initialize turns each argument into a builder option, wraps the callback in an SDK listener and
 * starts initialization. setGDPRDataProtection and setDoNotSellDataProtection forward the choice
 * to the SDK at once and also record it in a private enum. The one enabled entry of that enum
 * decides the policy passed at the next initialize call. So a setter called before initialize
 * decides which policy the setup carries, and with no setter call, NoDataProtectionPolicy is used.
 */
package com.velsavio.madsunityplugin

import com.velsavio.madsandroidsdk.MAdsSDK
import com.velsavio.madsandroidsdk.base.listener.IMAdsInitializationListener
import com.velsavio.madsandroidsdk.base.listener.InitializationFailure
import com.velsavio.madsandroidsdk.parameters.ContentRating
import com.velsavio.madsandroidsdk.parameters.MAdsSetup
import com.velsavio.madsandroidsdk.parameters.Segmentation
import com.velsavio.madsandroidsdk.privacy.DataProtectionPolicy
import com.velsavio.madsandroidsdk.privacy.DataProtectionPolicyDoNotSell
import com.velsavio.madsandroidsdk.privacy.DataProtectionPolicyGDPR
import com.velsavio.madsandroidsdk.privacy.NoDataProtectionPolicy
import org.json.JSONObject

@Suppress("ktlint:standard:header-filename", "ktlint:standard:no-blank-line-before-rbrace")
object MAdsSDKWrapper {
    @JvmStatic
    fun initialize(
        sdkCallback: MAdsSDKInitialisationCallback,
        madsAppKey: String,
        childrenProtection: Int,
        googleFamilyCertifiedSDKEnabled: Boolean,
        contentRating: Int,
        mediationSegmentName: String?,
        mediationSegments: MutableMap<String, String>?,
        debugLogsEnabled: Boolean,
        testModeEnabled: Boolean,
        advertisingId: String?,
        androidId: String?,
        segmentationJson: String?,
    ): Boolean {
        // The listener maps the SDK outcome onto the callback's two methods, and a failure is
        // flattened to one string of the form "reason: message".
        val initializationListener =
            object : IMAdsInitializationListener {
                override fun onInitialized() {
                    sdkCallback.onInitialisationCompleted()
                }

                override fun onFailedToInitialize(failureReason: InitializationFailure) {
                    sdkCallback.onInitialisationFailed("${failureReason.reason}: ${failureReason.message}")
                }
            }

        // 0 = off, 1 = on, anything else leaves the setting unspecified
        val childrenPrivacyProtection: Boolean? =
            when(childrenProtection) {
                0 -> false
                1 -> true
                else -> null
            }

        // Reads the shared enum state, so it reflects the last privacy setter called before this
        // point; for example, an earlier setGDPRDataProtection(true) yields a GDPR policy with
        // consent true.
        val dataProtectionPolicy = WrappperDataPolicy.getDataProtectionPolicy()

        // A null, empty or unparsable string gives a null segmentation instead of making
        // initialization fail.
        val segmentation = parseSegmentation(segmentationJson)

        MAdsSDK.initialize(
            MAdsSetup.Builder(
                madsAppKey = madsAppKey,
                dataProtectionPolicy = dataProtectionPolicy
            )
                .setChildrenPrivacyProtection(childrenPrivacyProtection)
                .setIronSourceGoogleFamilySDK(googleFamilyCertifiedSDKEnabled)
                .setContentRating(ContentRating.getContentRatingFromId(contentRating))
                .setMediationSegmentName(mediationSegmentName)
                .setMediationSegments(mediationSegments)
                .setDebugLogs(debugLogsEnabled)
                .setTestMode(testModeEnabled)
                .setAdvertisingId(advertisingId)
                .setAndroidId(androidId)
                .setSegmentation(segmentation)
                .build(),
            initializationListener
        )

        // This is true whenever MAdsSDK.initialize returns without throwing; whether
        // initialization succeeded arrives later through sdkCallback.
        return true
    }

    @JvmStatic
    fun isInitialized(): Boolean = MAdsSDK.isInitialized()

    @JvmStatic
    fun getMediationName(): String? = MAdsSDK.getMediationName()

    @JvmStatic
    fun setGDPRDataProtection(optIn: Boolean) {
        // Records the choice so that a later initialize builds the matching policy, and disables
        // the other policy, so only the most recent setter counts.
        WrappperDataPolicy.setDataProtectionPolicy(WrappperDataPolicy.GDPR, optIn)
        MAdsSDK.setGDPRDataProtectionPolicy(optIn)
    }

    @JvmStatic
    fun setDoNotSellDataProtection(optOut: Boolean) {
        // Likewise replaces any GDPR choice made earlier, so the next initialize builds a
        // do-not-sell policy with this flag as its consent.
        WrappperDataPolicy.setDataProtectionPolicy(WrappperDataPolicy.DoNotSell, optOut)
        MAdsSDK.setDoNotSellDataProtectionPolicy(optOut)
    }

    @JvmStatic
    fun setUserId(userId: String) {
        MAdsSDK.setUserId(userId)
    }

    @JvmStatic
    fun showMediationDebugger() {
        MAdsSDK.showMediationDebugger()
    }

    /**
     * Exceptions are printed and then swallowed, giving null. For example,
     * {"level":5,"vip":true,"tags":[1]} gives an Int entry for level and a Bool entry for vip, and
     * drops tags.
     */
    private fun parseSegmentation(json: String?): Segmentation? {
        if (json.isNullOrEmpty()) return null
        return try {
            val obj = JSONObject(json)
            val builder = Segmentation.Builder()
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = obj.get(key)
                // Only top-level scalars are kept. Nested objects, arrays and JSONObject.NULL fall
                // into the empty branch and are dropped. A Long, which JSONObject gives only
                // beyond the Int range, is passed as a Double so that its value is kept.
                when (value) {
                    is String -> builder.setString(key, value)
                    is Boolean -> builder.setBool(key, value)
                    is Double -> builder.setDouble(key, value)
                    is Int -> builder.setInt(key, value)
                    is Float -> builder.setDouble(key, value.toDouble())
                    is Long -> builder.setDouble(key, value.toDouble())
                    else -> {}
                }
            }
            builder.build()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The entries carry mutable fields, so their values are shared by every caller in the process
     * and persist between calls.
     */
    private enum class WrappperDataPolicy(
        private var consent: Boolean,
        private var enabled: Boolean = false
    ) {
        GDPR(consent = false, enabled = false),
        DoNotSell(consent = true, enabled = false);

        companion object {
            fun getDataProtectionPolicy(): DataProtectionPolicy {
                // Takes the first enabled entry in declaration order, which is the latest setter's
                // choice because the setter enables only one entry; no enabled entry yields
                // NoDataProtectionPolicy.
                val dataProtection = WrappperDataPolicy.entries.firstOrNull { it.enabled }

                return when(dataProtection) {
                    null -> NoDataProtectionPolicy()
                    GDPR -> {
                        DataProtectionPolicyGDPR(dataProtection.consent)
                    }
                    DoNotSell -> {
                        DataProtectionPolicyDoNotSell(dataProtection.consent)
                    }
                }
            }

            fun setDataProtectionPolicy(
                dataProtectionPolicy: WrappperDataPolicy,
                consent: Boolean
            ) {
                // Clearing every entry first keeps at most one entry enabled, which
                // getDataProtectionPolicy relies on.
                WrappperDataPolicy.entries.forEach { it.enabled = false }

                dataProtectionPolicy.enabled = true
                dataProtectionPolicy.consent = consent
            }
        }
    }
}
