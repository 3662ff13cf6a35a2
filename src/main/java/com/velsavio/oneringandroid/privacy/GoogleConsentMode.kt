package com.velsavio.oneringandroid.privacy

/**
 * Google consent mode flags; all denied unless granted.
 */
data class GoogleConsentMode(
    val adStorage: Boolean = false,
    val analyticsStorage: Boolean = false,
    val adUserData: Boolean = false,
    val adPersonalization: Boolean = false,
)
