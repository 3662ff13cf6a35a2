/*
 * Callback for SDK setup, reporting consent data on success or a Failure otherwise.
 */
package com.velsavio.baconandroidsdk.listener

import com.velsavio.baconandroidsdk.model.ConsentData
import com.velsavio.baconandroidsdk.model.Failure

public interface SetupListener {
    public fun onSetupSuccess(data: ConsentData)
    public fun onSetupFailure(failure: Failure)
}
