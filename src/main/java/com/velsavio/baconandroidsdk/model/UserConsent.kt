package com.velsavio.baconandroidsdk.model

/**
 * The user's consent. The scripts receive the ordinal: the first three follow UMP's consent
 * status (unknown 0, not required 1, required 2); an obtained consent is split into given or denied.
 */
public enum class UserConsent {
    UNKNOWN,
    NOT_REQUIRED,
    REQUIRED,
    GIVEN,
    DENIED,
}
