/*
 * Adapts ConsentFormListener to ApiCallback for both the request and manage flows, posting
 * outcomes to the main schedule.
 */
package com.velsavio.baconandroidsdk.internal.api

import android.content.Context
import com.velsavio.baconandroidsdk.internal.ump.ConsentFlow
import com.velsavio.baconandroidsdk.listener.ConsentFormListener
import com.velsavio.baconandroidsdk.model.Failure

internal class ConsentFormCallback(
    private val context: Context,
    private val listener: ConsentFormListener
) : ApiCallback {
    override fun onSuccess() {
        val consentData = ConsentFlow.getConsentData(context)
        runOnMain { listener.onConsentFormSuccess(consentData) }
    }

    override fun onFailure(failure: Failure) {
        // Failure also reads consent data, so the listener gets the current consent state next to
        // the error, even when the guard rejected the call before any form ran.
        val consentData = ConsentFlow.getConsentData(context)
        runOnMain { listener.onConsentFormFailure(consentData, failure) }
    }
}
