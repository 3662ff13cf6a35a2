package com.velsavio.baconandroidsdk.model

/**
 * Whether the user's region requires privacy options. The scripts receive the ordinal.
 */
public enum class RegionConsentRequirement {
    UNKNOWN,
    NOT_REQUIRED,
    REQUIRED,
}
