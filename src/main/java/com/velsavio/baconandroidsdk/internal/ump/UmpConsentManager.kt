/*
 * Forwards consent-info updates and the loading and display of consent forms to the Google User
 * Messaging Platform. It also reads the IAB TCF values that are kept in the app's default shared
 * preferences. It holds no state of its own: each call gets a fresh ConsentInformation or
 * preferences instance from the given context or activity. Results of the update request and of
 * each form come back only through the UMP listeners passed in, not as return values. Consent mode
 * is read from PrivacyHelper and copied into the SDK's own ConsentMode type.
 */
package com.velsavio.baconandroidsdk.internal.ump

import android.app.Activity
import android.content.Context
import androidx.preference.PreferenceManager
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.velsavio.baconandroidsdk.internal.log.LogMessage
import com.velsavio.baconandroidsdk.internal.log.MessageLogger
import com.velsavio.baconandroidsdk.model.ConsentMode
import com.velsavio.oneringandroid.privacy.PrivacyHelper

internal class UmpConsentManager : ConsentGateway {

    override fun requestConsentInfoUpdate(
        consentInformation: ConsentInformation,
        activity: Activity,
        consentRequestParameters: ConsentRequestParameters,
        onConsentInfoUpdateSuccessListener: ConsentInformation.OnConsentInfoUpdateSuccessListener,
        onConsentInfoUpdateFailureListener: ConsentInformation.OnConsentInfoUpdateFailureListener,
    ) {
        consentInformation.requestConsentInfoUpdate(
            activity,
            consentRequestParameters,
            onConsentInfoUpdateSuccessListener,
            onConsentInfoUpdateFailureListener
        )
    }

    override fun getConsentInformation(context: Context): ConsentInformation =
        UserMessagingPlatform.getConsentInformation(context)

    /**
     * The purpose string is padded to at least 11 characters, so a missing or short value counts
     * as refused purposes. An absent key becomes "00000000000" and gives false. A stored
     * "1111111111" (10 chars) becomes "11111111110" and also gives false. Only a string with no
     * '0' at any position, such as "11111111111", gives true.
     */
    override fun isConsentGiven(context: Context): Boolean {
        val purposeConsents = readPurposeConsents(context)
        return !purposeConsents.contains("0") // Check if consent is given for all purposes
    }

    override fun loadConsentForm(
        context: Context,
        successListener: UserMessagingPlatform.OnConsentFormLoadSuccessListener,
        failureListener: UserMessagingPlatform.OnConsentFormLoadFailureListener,
    ) {
        UserMessagingPlatform.loadConsentForm(context, successListener, failureListener)
    }

    override fun presentConsentForm(
        consentForm: ConsentForm,
        activity: Activity,
        onConsentFormDismissedListener: ConsentForm.OnConsentFormDismissedListener,
    ) {
        consentForm.show(activity, onConsentFormDismissedListener)
    }

    override fun showPrivacyOptionsForm(
        activity: Activity,
        onConsentFormDismissedListener: ConsentForm.OnConsentFormDismissedListener
    ) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, onConsentFormDismissedListener)
    }

    override fun showConsentForm(
        activity: Activity,
        onConsentFormDismissedListener: ConsentForm.OnConsentFormDismissedListener
    ) {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
            activity,
            onConsentFormDismissedListener
        )
    }

    /**
     * The four flags are passed by position, so their order here must match the ConsentMode
     * constructor. The built object is logged at debug level and then returned.
     */
    override fun getConsentMode(context: Context): ConsentMode =
        PrivacyHelper.getGoogleConsentMode(context).run {
            ConsentMode(
                analyticsStorage,
                adStorage,
                adUserData,
                adPersonalization,
            )
        }.also {
            MessageLogger.debug(LogMessage.UMP_IMPL_CONSENT_MODE, it)
        }

    /**
     * Returns the stored TC string, or an empty string when the key is absent or holds null.
     */
    override fun getTcString(context: Context): String {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        return preferences.getString(TC_STRING_KEY, "").orEmpty()
    }

    /**
     * The loop only appends, so a value that is already 11 or more characters long is returned
     * unchanged, with any '0' beyond position 11 still counting in isConsentGiven.
     */
    private fun readPurposeConsents(context: Context): String {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        return StringBuilder(preferences.getString(PURPOSE_CONSENTS_KEY, "").orEmpty()).apply {
            while (length < PURPOSE_CONSENTS_LENGTH) {
                append('0')
            }
        }.toString()
    }

    companion object {
        const val TC_STRING_KEY = "IABTCF_TCString"
        const val PURPOSE_CONSENTS_KEY = "IABTCF_PurposeConsents"
        const val PURPOSE_CONSENTS_LENGTH = 11
    }

}
