package com.velsavio.bacon.unity

/**
 * Receives the outcome of each BaconWrapper call. Values arrive flattened. userConsent and
 * regionConsentRequirement are enum ordinals, so they must be mapped back using the same
 * declaration order as the SDK enums. consentMode always contains the keys analyticsStorage,
 * adStorage, adUserData and adPersonalization, with 1 for granted and 0 otherwise. This also holds
 * for the request-form callbacks whose docs do not list the keys, because every path builds the
 * map with the same parseConsentMode. tcfString is forwarded unchanged from the SDK ConsentData.
 * Setup and consent-data failures carry only errorCode and the message from the SDK Failure. Both
 * form failures also carry the current consent data, so the receiver can still act on the consent
 * state when the form itself failed. Each success method pairs with a failure method of the same
 * operation, and the wrapper routes each SDK listener result to exactly one of them.
 */
interface UnityConsentCallback {
    /**
     * Called when the SDK initialization has completed successfully.
     *
     * @param userConsent Ordinal of the user's consent status.
     * @param regionConsentRequirement Ordinal of the user's regional consent requirement status.
     * @param consentMode A map with detailed consent mode information, 1 if allowed and 0 otherwise:
     *        - "analyticsStorage": Whether analytics storage is allowed.
     *        - "adStorage": Whether ad storage is allowed.
     *        - "adUserData": Whether ad user data usage is permitted.
     *        - "adPersonalization": Whether ad personalization is enabled.
     * @param tcfString The IAB Transparency and Consent Framework (TCF) string encoding user consent.
     */
    fun onSetupSuccess(userConsent: Int, regionConsentRequirement: Int, consentMode: Map<String, Int>, tcfString: String)
    /**
     * Called when the SDK initialization has failed.
     *
     * @param errorCode The error code of the failure.
     * @param message A human-readable message describing the reason for the failure.
     */
    fun onSetupFailure(errorCode: Int, message: String)

    /**
     * Called when the SDK has successfully retrieved the user's consent data.
     *
     * @param userConsent Ordinal of the user's consent status.
     * @param regionConsentRequirement Ordinal of the user's regional consent requirement status.
     * @param consentMode A map with detailed consent mode information, 1 if allowed and 0 otherwise:
     *        - "analyticsStorage": Whether analytics storage is allowed.
     *        - "adStorage": Whether ad storage is allowed.
     *        - "adUserData": Whether ad user data usage is permitted.
     *        - "adPersonalization": Whether ad personalization is enabled.
     * @param tcfString The IAB Transparency and Consent Framework (TCF) string encoding user consent.
     */
    fun onConsentDataSuccess(userConsent: Int, regionConsentRequirement: Int, consentMode: Map<String, Int>, tcfString: String)

    /**
     * Called when the SDK fails to retrieve the user's consent data.
     *
     * @param errorCode The error code of the failure.
     * @param message A human-readable message describing the reason for the failure.
     */
    fun onConsentDataFailure(errorCode: Int, message: String)

    /**
     * Called when the requestConsentForm operation has successfully completed.
     *
     * @param userConsent Ordinal of the user's consent status.
     * @param regionConsentRequirement Ordinal of the user's regional consent requirement status.
     * @param consentMode A map with detailed consent mode information
     * @param tcfString The IAB Transparency and Consent Framework (TCF) string encoding user consent.
     */
    fun onRequestConsentFormIfRequiredSuccess(userConsent: Int, regionConsentRequirement: Int, consentMode: Map<String, Int>, tcfString: String)

    /**
     * Called when the SDK fails to retrieve the form.
     *
     * @param userConsent Ordinal of the user's consent status.
     * @param regionConsentRequirement Ordinal of the user's regional consent requirement status.
     * @param consentMode A map with detailed consent mode information
     * @param tcfString The IAB Transparency and Consent Framework (TCF) string encoding user consent.
     * @param errorCode The error code of the failure.
     * @param message A human-readable message describing the reason for the failure.
     */
    fun onRequestConsentFormIfRequiredFailure(
        userConsent: Int, regionConsentRequirement: Int,
        consentMode: Map<String, Int>, tcfString: String, errorCode: Int, message: String
    )


    /**
     * Called when the manageConsent form operation was successful.
     *
     * @param userConsent Ordinal of the user's consent status.
     * @param regionConsentRequirement Ordinal of the user's regional consent requirement status.
     * @param consentMode A map with detailed consent mode information, 1 if allowed and 0 otherwise:
     *        - "analyticsStorage": Whether analytics storage is allowed.
     *        - "adStorage": Whether ad storage is allowed.
     *        - "adUserData": Whether ad user data usage is permitted.
     *        - "adPersonalization": Whether ad personalization is enabled.
     * @param tcfString The IAB Transparency and Consent Framework (TCF) string encoding user consent.
     */
    fun onManageConsentFormSuccess(userConsent: Int, regionConsentRequirement: Int, consentMode: Map<String, Int>, tcfString: String)

    /**
     * Called when the manage consent form operation has failed. Contains information about all current consents.
     * @param userConsent Ordinal of the user's consent status.
     * @param regionConsentRequirement Ordinal of the user's regional consent requirement status.
     * @param consentMode A map with detailed consent mode information, 1 if allowed and 0 otherwise:
     *        - "analyticsStorage": Whether analytics storage is allowed.
     *        - "adStorage": Whether ad storage is allowed.
     *        - "adUserData": Whether ad user data usage is permitted.
     *        - "adPersonalization": Whether ad personalization is enabled.
     * @param tcfString The IAB Transparency and Consent Framework (TCF) string encoding user consent.
     * @param errorCode The error code of the failure.
     * @param message A human-readable message describing the reason for the failure.
     */
    fun onManageConsentFormFailure(userConsent: Int, regionConsentRequirement: Int, consentMode: Map<String, Int>,
                                   tcfString: String, errorCode: Int,message: String)
}
