/*
 * Callback for consent data: one method receives the data, the other a Failure.
 */
package com.velsavio.baconandroidsdk.listener

import com.velsavio.baconandroidsdk.model.ConsentData
import com.velsavio.baconandroidsdk.model.Failure

public interface ConsentDataListener {
    public fun onConsentDataSuccess(data: ConsentData)
    public fun onConsentDataFailure(failure: Failure)
}
