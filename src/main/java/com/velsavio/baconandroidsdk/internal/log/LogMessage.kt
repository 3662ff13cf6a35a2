/*
 * Holds the fixed text of every log line the SDK writes, each entry pairing a name with a format
 * string that MessageLogger fills through String.format. Each text begins with a bracketed tag
 * naming the component that logs it. Most operations have START and END entries, so the start of
 * an operation and its outcome can be matched in the log. An entry holding %s expects that many
 * arguments, in order; extra arguments are ignored, while too few make String.format throw.
 */
package com.velsavio.baconandroidsdk.internal.log

/**
 * message is a Formatter pattern, not final text, so a literal percent sign added to any entry
 * must be written as %% to print as one.
 */
internal enum class LogMessage(val message: String) {
    STATE_MACHINE_INVALID_CALL_BEFORE_SETUP("[BaconSDK::StateMachine] Invalid API call called before setup."),
    STATE_MACHINE_CONCURRENT_CALL("[BaconSDK::StateMachine] Concurrent API call called."),
    ACTIVITY_HANDLER_INVALID_ACTIVITY("[BaconSDK::ActivityHandler] Activity is not valid, failing..."),
    /**
     * Takes one argument, the geography value, which %s prints in its toString form.
     */
    UMP_DEBUG_SETTINGS_SET_TEST_DEVICE_GEOGRAPHY_START("[BaconSDK::UMPDebugSettings] Setting test device geography: %s..."),
    UMP_DEBUG_SETTINGS_SET_TEST_DEVICE_GEOGRAPHY_END("[BaconSDK::UMPDebugSettings] Setting test device geography complete."),
    /**
     * The single %s takes whatever object is passed, so a collection of identifiers prints as its
     * toString form, with all of them on one line.
     */
    UMP_DEBUG_SETTINGS_SET_TEST_DEVICE_ADVERTISING_IDS_START("[BaconSDK::UMPDebugSettings] Setting test device advertising identifiers: %s..."),
    UMP_DEBUG_SETTINGS_SET_TEST_DEVICE_ADVERTISING_IDS_END("[BaconSDK::UMPDebugSettings] Setting test device identifiers complete."),
    /**
     * Takes one argument, the consent mode value.
     */
    UMP_IMPL_CONSENT_MODE("[BaconSDK::UmpImpl] Consent Mode: %s"),
    UMP_FLOW_RESET_START("[BaconSDK::UmpFlow] Resetting API..."),
    UMP_FLOW_RESET_END("[BaconSDK::UmpFlow] Resetting API complete."),
    UMP_FLOW_SETUP_START("[BaconSDK::UmpFlow] Setting up Bacon SDK..."),
    UMP_FLOW_SETUP_END_SUCCESS("[BaconSDK::UmpFlow] Successfully setup Bacon SDK."),
    UMP_FLOW_SETUP_END_FAILURE("[BaconSDK::UmpFlow] Failed setting up Bacon SDK."),
    UMP_FLOW_UMP_CONSENT_UPDATE_START("[BaconSDK::UmpFlow] Requesting UMP consent info update..."),
    UMP_FLOW_UMP_CONSENT_UPDATE_END_SUCCESS("[BaconSDK::UmpFlow] Successfully requested UMP consent update."),
    /**
     * Two placeholders, filled in order: first the error code, then the error message. Every
     * END_FAILURE entry below with two %s takes them in the same order.
     */
    UMP_FLOW_UMP_CONSENT_UPDATE_END_FAILURE("[BaconSDK::UmpFlow] Failed requesting UMP consent update. UMP error code: %s, UMP error message: %s"),
    UMP_FLOW_UMP_CONSENT_FORM_LOAD_START("[BaconSDK::UmpFlow] Loading UMP consent form..."),
    UMP_FLOW_UMP_CONSENT_FORM_LOAD_END_SUCCESS("[BaconSDK::UmpFlow] Successfully loaded UMP consent form."),
    UMP_FLOW_UMP_CONSENT_FORM_LOAD_END_FAILURE("[BaconSDK::UmpFlow] Failed loading UMP consent form. UMP error code: %s, UMP error message: %s"),
    /**
     * Has no placeholders, so any arguments passed with it are dropped.
     */
    UMP_FLOW_UMP_CONSENT_FORM_LOAD_AND_SHOW_NOT_REQUIRED("[BaconSDK::UmpFlow] UMP Consent form is not required or obtained, not presenting presenting UMP consent form."),
    UMP_FLOW_UMP_CONSENT_FORM_LOAD_AND_SHOW_REQUIRED_START("[BaconSDK::UmpFlow] UMP Consent form is required, presenting if needed..."),
    UMP_FLOW_UMP_CONSENT_FORM_LOAD_AND_SHOW_REQUIRED_END_SUCCESS("[BaconSDK::UmpFlow] Successfully loaded and presented UMP consent form if required."),
    UMP_FLOW_UMP_CONSENT_FORM_LOAD_AND_SHOW_REQUIRED_END_FAILURE("[BaconSDK::UmpFlow] Failed loading and present UMP consent form if required. UMP error code: %s, UMP error message: %s"),
    UMP_FLOW_UMP_CONSENT_FORM_PRESENT_START("[BaconSDK::UmpFlow] Presenting UMP consent form..."),
    UMP_FLOW_UMP_CONSENT_FORM_PRESENT_END_SUCCESS("[BaconSDK::UmpFlow] Successfully presented UMP consent form."),
    UMP_FLOW_UMP_CONSENT_FORM_PRESENT_END_FAILURE("[BaconSDK::UmpFlow] Failed presenting UMP consent form. UMP error code: %s, UMP error message: %s"),
    UMP_FLOW_UMP_CONSENT_FORM_MANAGE_START("[BaconSDK::UmpFlow] Managing UMP consent form, since UMP consent form was presented before..."),
    UMP_FLOW_UMP_CONSENT_FORM_MANAGE_END_SUCCESS("[BaconSDK::UmpFlow] Successfully managed UMP consent form."),
    UMP_FLOW_UMP_CONSENT_FORM_MANAGE_END_FAILURE("[BaconSDK::UmpFlow] Failed managing UMP consent form. UMP error code: %s, UMP error message: %s");
}
