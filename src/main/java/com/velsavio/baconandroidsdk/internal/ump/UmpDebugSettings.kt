/*
 * Holds the consent request settings shared across setups: the under-age tag and one debug
 * settings builder that accumulates a test geography and hashed test device IDs. The setters only
 * log and change this state. buildRequestParameters reads it each time ConsentFlow requests a
 * consent update, so new settings take effect on the next initialize after they are set.
 */
package com.velsavio.baconandroidsdk.internal.ump

import android.content.Context
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentRequestParameters
import com.velsavio.baconandroidsdk.internal.log.LogMessage
import com.velsavio.baconandroidsdk.internal.log.MessageLogger

internal object UmpDebugSettings {
    /**
     * Held for the process, so the geography and test device IDs set on it reach every later
     * setup.
     */
    private var debugSettingsBuilder: ConsentDebugSettings.Builder? = null
    /**
     * Overwritten by every initialize call, so it holds the value passed to the most recent one.
     */
    private var underAgeOfConsent: Boolean = false

    /**
     * The builder is created on first use with whichever context arrives first; later contexts are
     * ignored because the stored builder is returned.
     */
    private fun getDebugSettingsBuilder(context: Context): ConsentDebugSettings.Builder =
        debugSettingsBuilder ?: run {
            val builder = ConsentDebugSettings.Builder(context)
            debugSettingsBuilder = builder
            builder
        }

    fun buildRequestParameters(context: Context): ConsentRequestParameters =
        ConsentRequestParameters.Builder().apply {
            setTagForUnderAgeOfConsent(underAgeOfConsent)
            // A fresh ConsentDebugSettings is built from the shared builder on each request, so it
            // carries every geography and device ID set so far.
            setConsentDebugSettings(getDebugSettingsBuilder(context).build())
        }.build()

    fun setTagForUnderAgeOfConsent(underAgeOfConsent: Boolean) {
        this.underAgeOfConsent = underAgeOfConsent
    }

    fun setTestDeviceGeography(context: Context, geography: Int) {
        MessageLogger.info(LogMessage.UMP_DEBUG_SETTINGS_SET_TEST_DEVICE_GEOGRAPHY_START, geography)
        getDebugSettingsBuilder(context)
            .setDebugGeography(geography)
        MessageLogger.info(LogMessage.UMP_DEBUG_SETTINGS_SET_TEST_DEVICE_GEOGRAPHY_END)
    }

    fun setTestDeviceIdentifiers(context: Context, deviceIdentifiers: Collection<String>) {
        MessageLogger.info(
            LogMessage.UMP_DEBUG_SETTINGS_SET_TEST_DEVICE_ADVERTISING_IDS_START,
            deviceIdentifiers.joinToString(", ", "[", "]")
        )

        getDebugSettingsBuilder(context).apply {
            // IDs are added to the builder and never removed here, so repeated calls accumulate,
            // and an empty collection adds nothing.
            deviceIdentifiers.forEach(::addTestDeviceHashedId)
        }
        MessageLogger.info(LogMessage.UMP_DEBUG_SETTINGS_SET_TEST_DEVICE_ADVERTISING_IDS_END)
    }
}
