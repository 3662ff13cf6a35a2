package com.velsavio.baconandroidsdk.model

/**
 * Why a call failed: a code the scripts compare and a message to show or log.
 */
public class Failure(
    public val code: Int,
    public val message: String
) {
    public constructor(failureType: FailureType) : this(failureType.code, failureType.message)

    public enum class FailureType(public val code: Int, public val message: String) {
        CONSENT_NOT_INITIALIZED(1, "Consent API called before setup."),
        CONSENT_INFO_UPDATE_FORM_UNAVAILABLE(2, "Consent information update failed."),
        CONSENT_FORM_LOAD_FAILURE(3, "Consent form could not be loaded."),
        CONSENT_FORM_SHOW_FAILURE(4, "Consent form could not be shown."),
        CONSENT_UI_INVALID_STATE(5, "Activity is not in a state to show consent UI."),
    }
}
