package com.velsavio.baconandroidsdk

import android.app.Activity
import android.content.Context
import com.velsavio.baconandroidsdk.internal.api.SdkWrapper
import com.velsavio.baconandroidsdk.internal.ump.UmpDebugSettings
import com.velsavio.baconandroidsdk.listener.ConsentDataListener
import com.velsavio.baconandroidsdk.listener.ConsentFormListener
import com.velsavio.baconandroidsdk.listener.SetupListener

/**
 * Main entry point for the SDK.
 *
 * Initializes SDK components and manages interactions with the user's consent data.
 */
object BaconSDK {
    /**
     * Initializes the SDK components.
     *
     * @param activity Current activity of the app.
     * @param underAgeOfConsent Set to `true` if the user is below the age of consent.
     * @param listener Callback invoked when setup is complete.
     */
    fun setup(
        activity: Activity,
        underAgeOfConsent: Boolean = false,
        listener: SetupListener,
    ) {
        // All consent calls go through the shared SdkWrapper object, and this object only
        // forwards. The default underAgeOfConsent of false applies only to Kotlin callers that
        // omit it.
        SdkWrapper.setup(activity, underAgeOfConsent, listener)
    }

    /**
     * Retrieves the current consent data.
     *
     * @param activity Current activity of the app.
     * @param listener Callback invoked with the current consent data.
     */
    fun getConsentData(activity: Activity, listener: ConsentDataListener) {
        SdkWrapper.requestConsentData(activity, listener)
    }

    /**
     * Displays the consent form if the user needs to provide consent.
     *
     * @param activity Current activity of the app.
     * @param consentListener Callback invoked when consent interaction is complete.
     */
    fun showConsentFormIfRequired(
        activity: Activity,
        consentListener: ConsentFormListener,
    ) {
        // Whether the form is actually shown is decided inside requestConsentForm. This method
        // adds no check of its own.
        SdkWrapper.requestConsentForm(activity, consentListener)
    }

    /**
     * Displays the consent form so the user can manage their consent choices.
     *
     * @param activity Current activity of the app.
     * @param consentListener Callback invoked when consent interaction is complete.
     */
    fun manageConsentForm(
        activity: Activity,
        consentListener: ConsentFormListener,
    ) {
        // Unlike showConsentFormIfRequired, this goes to manageConsent, which the docs describe as
        // letting the user change existing choices.
        SdkWrapper.manageConsent(activity, consentListener)
    }

    /**
     * Resets the SDK.
     *
     * @param context Context used for the reset.
     * @return `true` if the SDK was successfully reset, `false` otherwise.
     */
    fun reset(context: Context): Boolean {
        // The result comes straight from SdkWrapper, and no state is kept here.
        return SdkWrapper.reset(context)
    }

    /**
     * Sets test device identifiers for debug mode using UMP SDK.
     *
     * @param context Context used to set debug settings.
     * @param deviceIdentifiers Identifiers of the test devices.
     */
    fun setTestDeviceAdvertisingIdentifiers(
        context: Context,
        deviceIdentifiers: Collection<String>,
    ) {
        // Debug settings live in UmpDebugSettings, separate from SdkWrapper, and need only a
        // Context, so an Activity also works.
        UmpDebugSettings.setTestDeviceIdentifiers(context, deviceIdentifiers)
    }

    /**
     * Sets geography setting for debug mode using UMP SDK.
     *
     * @param context Context used to set debug settings.
     * @param geography Expected geography.
     */
    fun setTestDeviceGeography(
        context: Context,
        geography: Int,
    ) {
        UmpDebugSettings.setTestDeviceGeography(context, geography)
    }
}
