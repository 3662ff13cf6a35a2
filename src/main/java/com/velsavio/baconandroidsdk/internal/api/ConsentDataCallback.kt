/*
 * Adapts ConsentDataListener to ApiCallback, reading consent data on the calling thread and
 * delivering results on the main schedule.
 */
package com.velsavio.baconandroidsdk.internal.api

import android.content.Context
import com.velsavio.baconandroidsdk.internal.ump.ConsentFlow
import com.velsavio.baconandroidsdk.listener.ConsentDataListener
import com.velsavio.baconandroidsdk.model.Failure

internal class ConsentDataCallback(
    private val context: Context,
    private val listener: ConsentDataListener
) : ApiCallback {
    override fun onSuccess() {
        // Read before posting, so the listener receives data as of completion, not as of when main
        // runs the block.
        val consentData = ConsentFlow.getConsentData(context)
        runOnMain { listener.onConsentDataSuccess(consentData) }
    }

    override fun onFailure(failure: Failure) {
        runOnMain { listener.onConsentDataFailure(failure) }
    }
}
