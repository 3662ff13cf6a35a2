/*
 * Stand-in for Google's User Messaging Platform (UMP) consent SDK, which no registry here serves:
 * one consent information per process; a consent form loads after a consent information update
 * and fails with a FormError before one; the form is shown only when consent is required; the
 * privacy options form fails with a FormError when privacy options are not required.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
    /** UMP's error code for an operation not valid in the current state. */
    private static final int INVALID_OPERATION = 3;

    private static final ConsentInformation consentInformation = new ConsentInformation();

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return consentInformation;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
            OnConsentFormLoadFailureListener onFailure) {
        if (consentInformation.getConsentStatus() == ConsentInformation.UNKNOWN) {
            onFailure.onConsentFormLoadFailure(new FormError(INVALID_OPERATION,
                    "No consent information: request a consent information update first."));
        } else {
            onSuccess.onConsentFormLoadSuccess(new ConsentForm(consentInformation));
        }
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        if (consentInformation.getConsentStatus() == ConsentInformation.REQUIRED) {
            new ConsentForm(consentInformation).show(activity, listener);
        } else {
            listener.onConsentFormDismissed(null);
        }
    }

    public static void showPrivacyOptionsForm(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        if (consentInformation.getPrivacyOptionsRequirementStatus()
                != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            listener.onConsentFormDismissed(new FormError(INVALID_OPERATION,
                    "Privacy options form is not required."));
        } else {
            new ConsentForm(consentInformation).show(activity, listener);
        }
    }
}
