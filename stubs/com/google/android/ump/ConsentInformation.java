/*
 * Stand-in for Google's User Messaging Platform (UMP) consent SDK, which no registry here serves:
 * the consent information of the process. It is unknown until requestConsentInfoUpdate, which sets
 * it from the request's debug geography (EEA: consent and privacy options required; otherwise
 * neither) and answers success; a shown form makes the consent obtained; reset returns to unknown.
 * It writes no IAB TCF values: a real consent dialog stores them.
 */
package com.google.android.ump;

import android.app.Activity;
import android.util.Log;

import java.util.Collections;

public class ConsentInformation {
    static final int UNKNOWN = 0;
    static final int NOT_REQUIRED = 1;
    static final int REQUIRED = 2;
    static final int OBTAINED = 3;

    public enum PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED, UNKNOWN }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private volatile int consentStatus = UNKNOWN;
    private volatile PrivacyOptionsRequirementStatus privacyOptionsRequirementStatus =
            PrivacyOptionsRequirementStatus.UNKNOWN;

    ConsentInformation() {
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        ConsentDebugSettings debug = parameters.consentDebugSettings;
        int geography = debug == null ? 0 : debug.debugGeography;
        Log.i("UserMessagingPlatform", "Consent info update: debug geography " + geography
                + ", test devices " + (debug == null ? Collections.emptyList() : debug.testDeviceHashedIds)
                + ", under age of consent " + parameters.tagForUnderAgeOfConsent);
        boolean eea = geography == ConsentDebugSettings.DEBUG_GEOGRAPHY_EEA;
        consentStatus = eea ? REQUIRED : NOT_REQUIRED;
        privacyOptionsRequirementStatus = eea
                ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
        onSuccess.onConsentInfoUpdateSuccess();
    }

    public int getConsentStatus() {
        return consentStatus;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return privacyOptionsRequirementStatus;
    }

    public void reset() {
        consentStatus = UNKNOWN;
        privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.UNKNOWN;
    }

    void setObtained() {
        consentStatus = OBTAINED;
    }
}
