/*
 * Callback for a consent form outcome; on failure it still receives the consent data along with
 * the Failure.
 */
package com.velsavio.baconandroidsdk.listener

import com.velsavio.baconandroidsdk.model.ConsentData
import com.velsavio.baconandroidsdk.model.Failure

public interface ConsentFormListener {
    public fun onConsentFormSuccess(data: ConsentData)
    public fun onConsentFormFailure(
        data: ConsentData,
        failure: Failure
    )
}
