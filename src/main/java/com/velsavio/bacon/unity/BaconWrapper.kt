/*
 * Exposes BaconSDK consent operations as static methods that report results through
 * UnityConsentCallback using only ints, strings and maps. Each consent method passes an anonymous
 * listener to BaconSDK. When the SDK answers, parseConsentData turns the ConsentData into enum
 * ordinals, a 0/1 map and the TCF string, and these are passed as separate arguments to the
 * matching callback method. Setup and consent-data failures carry only the failure code and
 * message, while form failures also carry the consent state. The object keeps no state of its own,
 * and the two test-device methods forward straight to BaconSDK.
 */
package com.velsavio.bacon.unity

import android.app.Activity
import com.velsavio.baconandroidsdk.BaconSDK
import com.velsavio.baconandroidsdk.listener.ConsentDataListener
import com.velsavio.baconandroidsdk.listener.ConsentFormListener
import com.velsavio.baconandroidsdk.listener.SetupListener
import com.velsavio.baconandroidsdk.model.ConsentData
import com.velsavio.baconandroidsdk.model.ConsentMode
import com.velsavio.baconandroidsdk.model.Failure
import kotlin.jvm.JvmStatic

object BaconWrapper {

    @JvmStatic
    fun setup(activity: Activity, underAgeOfConsent: Boolean,callback: UnityConsentCallback) {
        BaconSDK.setup(activity, underAgeOfConsent, object : SetupListener {
                override fun onSetupSuccess(data: ConsentData) {
                    // The listener receives ConsentData, which is flattened once; its four fields
                    // are then passed in the order the callback declares.
                    val result = parseConsentData(data)
                    callback.onSetupSuccess(
                       result.userConsent,result.regionConsentRequirement, result.consentMode, result.tcfString
                    )
                }

                override fun onSetupFailure(failure: Failure) {
                    callback.onSetupFailure(failure.code, failure.message)
                }
            })
    }

    @JvmStatic
    fun consentData(activity: Activity, callback: UnityConsentCallback) {
        BaconSDK.getConsentData(activity, object : ConsentDataListener {
                override fun onConsentDataSuccess(data: ConsentData) {
                    val result = parseConsentData(data)
                    callback.onConsentDataSuccess(
                        result.userConsent,result.regionConsentRequirement, result.consentMode, result.tcfString
                    )
                }

                override fun onConsentDataFailure(failure: Failure) {
                    callback.onConsentDataFailure(failure.code, failure.message)
                }
            })
    }

    @JvmStatic
    fun requestConsentFormIfRequired(activity: Activity, callback: UnityConsentCallback) {
        BaconSDK.showConsentFormIfRequired(activity, object : ConsentFormListener {
                override fun onConsentFormSuccess(data: ConsentData) {
                    val response = parseConsentData(data)
                 callback.onRequestConsentFormIfRequiredSuccess(
                     response.userConsent, response.regionConsentRequirement, response.consentMode, response.tcfString)
                }

                // On a form failure the SDK still supplies ConsentData, so the callback receives
                // the current consent values ahead of the error code and message.
                override fun onConsentFormFailure(data: ConsentData, failure: Failure) {
                    val response = parseConsentData(data)
                    callback.onRequestConsentFormIfRequiredFailure(
                             response.userConsent, response.regionConsentRequirement, response.consentMode, response.tcfString, failure.code, failure.message)
                }
            })
    }

    @JvmStatic
    fun manageConsentForm(activity: Activity, callback: UnityConsentCallback) {
        BaconSDK.manageConsentForm(activity, object : ConsentFormListener {
                override fun onConsentFormSuccess(data: ConsentData) {
                    val response = parseConsentData(data)
                     callback.onManageConsentFormSuccess(
                          response.userConsent, response.regionConsentRequirement, response.consentMode, response.tcfString
                     )
                }

                override fun onConsentFormFailure(data: ConsentData, failure: Failure) {
                    val response = parseConsentData(data)
                   callback.onManageConsentFormFailure(
                          response.userConsent, response.regionConsentRequirement, response.consentMode, response.tcfString, failure.code, failure.message
                   )
                }
            })
    }

    @JvmStatic
    fun setTestDeviceGeography(activity: Activity, geography: Int) {
        BaconSDK.setTestDeviceGeography(activity, geography)
    }

    @JvmStatic
    fun setTestDeviceAdvertisingIdentifiers(activity: Activity, identifiers: Array<String>) {
        // BaconSDK takes a Collection, so the array is copied into a List; an empty array passes
        // an empty list.
        BaconSDK.setTestDeviceAdvertisingIdentifiers(activity, identifiers.toList())
    }

    /**
     * Always yields these four keys, each mapped to 1 when its flag is true and 0 when false; for
     * example adStorage=true and adPersonalization=false give adStorage→1 and adPersonalization→0.
     */
    private fun parseConsentMode(consentMode: ConsentMode): Map<String, Int> {
        return mapOf(
            "analyticsStorage" to if (consentMode.analyticsStorage) 1 else 0,
            "adStorage" to if (consentMode.adStorage) 1 else 0,
            "adUserData" to if (consentMode.adUserData) 1 else 0,
            "adPersonalization" to if (consentMode.adPersonalization) 1 else 0
        )
    }

    /**
     * Enum values become their ordinal, the zero-based position in the enum's declaration, so
     * reordering those enum constants changes the integers the callback sees; the TCF string is
     * passed through unchanged.
     */
    private fun parseConsentData(data: ConsentData): MarshaledConsentData {
        return  MarshaledConsentData(
            userConsent = data.userConsent.ordinal,
            regionConsentRequirement =  data.regionConsentRequirement.ordinal,
            consentMode = parseConsentMode(data.consentMode),
            tcfString = data.tcfString
        )
    }
}
