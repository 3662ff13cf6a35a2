/*
 * Declares the User Messaging Platform operations that ConsentFlow needs, so the flow reaches
 * forms, consent status reads and stored consent values through one interface. Loading and
 * presenting a form are separate calls, while showConsentForm and showPrivacyOptionsForm each
 * report through a single dismissed listener whose FormError is null on success. Results arrive
 * only through UMP listener types, which ConsentFlow supplies as function references or lambdas.
 */
package com.velsavio.baconandroidsdk.internal.ump

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentForm.OnConsentFormDismissedListener
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.velsavio.baconandroidsdk.model.ConsentMode

internal interface ConsentGateway {
    fun loadConsentForm(
        context: Context,
        successListener: UserMessagingPlatform.OnConsentFormLoadSuccessListener,
        failureListener: UserMessagingPlatform.OnConsentFormLoadFailureListener
    )

    fun presentConsentForm(
        consentForm: ConsentForm,
        activity: Activity,
        onConsentFormDismissedListener: OnConsentFormDismissedListener
    )

    fun requestConsentInfoUpdate(
        consentInformation: ConsentInformation,
        activity: Activity,
        consentRequestParameters: ConsentRequestParameters,
        onConsentInfoUpdateSuccessListener: ConsentInformation.OnConsentInfoUpdateSuccessListener,
        onConsentInfoUpdateFailureListener: ConsentInformation.OnConsentInfoUpdateFailureListener
    )

    fun getConsentInformation(context: Context): ConsentInformation
    fun showConsentForm(activity: Activity, onConsentFormDismissedListener: OnConsentFormDismissedListener)
    fun showPrivacyOptionsForm(activity: Activity, onConsentFormDismissedListener: OnConsentFormDismissedListener)
    /**
     * ConsentFlow reads this only when the consent status is obtained, to tell GIVEN from DENIED.
     */
    fun isConsentGiven(context: Context): Boolean
    fun getConsentMode(context: Context): ConsentMode
    fun getTcString(context: Context): String
}
