/*
 * Adapts SetupListener to ApiCallback: success reads consent data on the reporting thread and
 * posts it with onSetupSuccess to main, while failure posts only the Failure.
 */
package com.velsavio.baconandroidsdk.internal.api

import android.content.Context
import com.velsavio.baconandroidsdk.internal.ump.ConsentFlow
import com.velsavio.baconandroidsdk.listener.SetupListener
import com.velsavio.baconandroidsdk.model.Failure

internal class SetupCallback(private val context: Context, private val listener: SetupListener) : ApiCallback {
    override fun onSuccess() {
        val consentData = ConsentFlow.getConsentData(context)
        runOnMain { listener.onSetupSuccess(consentData) }
    }

    override fun onFailure(failure: Failure) {
        runOnMain { listener.onSetupFailure(failure) }
    }
}
