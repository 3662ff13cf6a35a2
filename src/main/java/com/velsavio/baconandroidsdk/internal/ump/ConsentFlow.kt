/*
 * Drives the Google User Messaging Platform consent sequence for the SDK: initialize sets the
 * under-age tag and requests a consent information update, then showConsentFormIfRequired or
 * showOrManageConsentForm displays a form, and getConsentData reads the resulting state. Every
 * form call goes through the consentGateway field, and each form step is posted to the main thread
 * through UiThreadScheduler with the caller's onFailure passed along. Results come back through
 * onSuccess and onFailure callbacks, with UMP FormErrors wrapped by failure(). The consentGiven
 * flag links these paths: initialize clears it, a form dismissed without error sets it, and
 * showOrManageConsentForm reads it to choose between the privacy options form and a fresh consent
 * form.
 */
package com.velsavio.baconandroidsdk.internal.ump

import android.app.Activity
import android.content.Context
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError
import com.velsavio.baconandroidsdk.internal.log.LogMessage
import com.velsavio.baconandroidsdk.internal.log.MessageLogger
import com.velsavio.baconandroidsdk.internal.thread.UiThreadScheduler
import com.velsavio.baconandroidsdk.model.ConsentData
import com.velsavio.baconandroidsdk.model.Failure
import com.velsavio.baconandroidsdk.model.RegionConsentRequirement
import com.velsavio.baconandroidsdk.model.UserConsent

/**
 * Single process-wide instance, so consentGiven and consentGateway are shared by every caller.
 */
internal object ConsentFlow {
    // Values of ConsentInformation.getConsentStatus()
    private const val CONSENT_NOT_REQUIRED = 1
    private const val CONSENT_REQUIRED = 2
    private const val CONSENT_OBTAINED = 3

    /**
     * Set to true when a consent form is dismissed without error and back to false by initialize;
     * it records that a form completed, not which choice the user made, which getUserConsent reads
     * separately through the gateway.
     */
    var consentGiven: Boolean = false

    /**
     * Every UMP call in this object, apart from reset and the status reads on the returned
     * ConsentInformation, goes through this gateway, which starts as a UmpConsentManager.
     */
    private var consentGateway: ConsentGateway = UmpConsentManager()

    internal fun resetConsent(context: Context) {
        MessageLogger.info(LogMessage.UMP_FLOW_RESET_START)
        // Clears the UMP consent state held by the ConsentInformation that the gateway returns for
        // this context.
        consentGateway.getConsentInformation(context).reset()
        MessageLogger.info(LogMessage.UMP_FLOW_RESET_END)
    }

    fun initialize(
        activity: Activity,
        underAgeOfConsent: Boolean,
        onSuccess: () -> Unit,
        onFailure: (Failure) -> Unit
    ) {
        // Logs the setup outcome before handing the Failure on, so an update failure is logged
        // twice: once by requestConsentUpdateWithGateway and once here as the end of setup.
        fun onSetupFailure(
            failure: Failure
        ) {
            MessageLogger.warn(LogMessage.UMP_FLOW_SETUP_END_FAILURE)
            onFailure(failure)
        }

        MessageLogger.info(LogMessage.UMP_FLOW_SETUP_START)
        // Stored before the update request because buildRequestParameters reads this flag when the
        // request is built; if it were set afterwards, it would only reach the next initialize.
        UmpDebugSettings.setTagForUnderAgeOfConsent(underAgeOfConsent)
        // Cleared so that after a new setup, showOrManageConsentForm loads and presents a fresh
        // consent form instead of the privacy options form.
        consentGiven = false

        // The caller's onSuccess runs only after the consent information update succeeds, so
        // status reads made from inside it see the updated information.
        requestConsentUpdateWithGateway(
            activity = activity,
            consentInformation = consentGateway.getConsentInformation(activity),
            onFailure = ::onSetupFailure, onSuccess = {
                MessageLogger.info(LogMessage.UMP_FLOW_SETUP_END_SUCCESS)
                onSuccess()
            })
    }

    internal fun showConsentFormIfRequired(
        activity: Activity,
        onSuccess: () -> Unit,
        onFailure: (Failure) -> Unit
    ) {
        // Maps the dismissal result: a non-null FormError becomes a CONSENT_FORM_SHOW_FAILURE,
        // while null marks the form as completed by setting consentGiven before onSuccess.
        fun onLoadAndShowFormResult(error: FormError?) {
            if (error != null) {
                MessageLogger.warn(LogMessage.UMP_FLOW_UMP_CONSENT_FORM_LOAD_AND_SHOW_REQUIRED_END_FAILURE, error.errorCode, error.message)
                onFailure(
                    failure(
                        Failure.FailureType.CONSENT_FORM_SHOW_FAILURE, error
                    )
                )
            } else {
                consentGiven = true
                MessageLogger.info(LogMessage.UMP_FLOW_UMP_CONSENT_FORM_LOAD_AND_SHOW_REQUIRED_END_SUCCESS)
                onSuccess()
            }
        }

        fun showFormIfRequired() {
            // The function reference is handed to the gateway as the dismissed listener, so the
            // result arrives through onLoadAndShowFormResult.
            consentGateway.showConsentForm(activity, ::onLoadAndShowFormResult)
        }

        val consentInformation = consentGateway.getConsentInformation(activity)
        // Example: a status of 3 (obtained) or 1 (not required) is in the set, so onSuccess runs
        // at once with no form and consentGiven is left unchanged; 2 or any other value falls
        // through to showing the form.
        if (hasConsentStatus(consentInformation, setOf(CONSENT_NOT_REQUIRED, CONSENT_OBTAINED))) {
            MessageLogger.info(LogMessage.UMP_FLOW_UMP_CONSENT_FORM_LOAD_AND_SHOW_NOT_REQUIRED)
            onSuccess()
        } else {
            MessageLogger.info(LogMessage.UMP_FLOW_UMP_CONSENT_FORM_LOAD_AND_SHOW_REQUIRED_START)
            // The form is shown from a block posted to the main thread; onFailure is given to the
            // scheduler as well as being reached through onLoadAndShowFormResult.
            UiThreadScheduler.scheduleOnMainThread(activity, ::showFormIfRequired, onFailure)
        }
    }

    internal fun showOrManageConsentForm(
        activity: Activity,
        onSuccess: () -> Unit,
        onFailure: (Failure) -> Unit
    ) {
        // Unlike the other result handlers, success here leaves consentGiven untouched, because
        // this path is taken only when it is already true.
        fun onManageFormResult(error: FormError?) {
            if (error != null) {
                MessageLogger.warn(LogMessage.UMP_FLOW_UMP_CONSENT_FORM_MANAGE_END_FAILURE, error.errorCode, error.message)
                onFailure(
                    failure(
                        Failure.FailureType.CONSENT_FORM_SHOW_FAILURE, error
                    )
                )
            } else {
                MessageLogger.info(LogMessage.UMP_FLOW_UMP_CONSENT_FORM_MANAGE_END_SUCCESS)
                onSuccess()
            }
        }

        fun showPrivacyOptionsForm(activity: Activity) {
            consentGateway.showPrivacyOptionsForm(activity, ::onManageFormResult)
        }

        fun manageConsentForm() {
            MessageLogger.info(LogMessage.UMP_FLOW_UMP_CONSENT_FORM_MANAGE_START)
            UiThreadScheduler.scheduleOnMainThread(activity, { showPrivacyOptionsForm(activity) }, onFailure)
        }

        // Second step of the load-then-present chain: it receives the loaded ConsentForm and
        // presents it with the caller's own callbacks, so the caller's onSuccess fires only after
        // the form is dismissed without error.
        fun presentFormWhenLoaded(form: ConsentForm) {
            presentConsentForm(
                activity = activity,
                consentForm = form,
                onSuccess = onSuccess,
                onFailure = onFailure
            )
        }

        fun loadAndPresentForm() {
            loadConsentForm(
                activity = activity,
                onSuccess = ::presentFormWhenLoaded,
                onFailure = onFailure
            )
        }

        // consentGiven selects the path: true opens the privacy options form so an earlier choice
        // can be changed, while false runs load then present, which on success sets consentGiven
        // for the next call.
        if (consentGiven) {
            manageConsentForm()
        } else {
            loadAndPresentForm()
        }
    }

    /**
     * Assembles a snapshot from the current ConsentInformation and from gateway reads; it requests
     * no consent update itself, so the status reflects the last update or form result.
     */
    fun getConsentData(context: Context): ConsentData {
        val consentInformation = consentGateway.getConsentInformation(context)
        return ConsentData(
            getUserConsent(context, consentInformation),
            getPrivacyOptionsRequirement(consentInformation),
            consentGateway.getConsentMode(context),
            consentGateway.getTcString(context)
        )
    }

    private fun loadConsentForm(
        activity: Activity,
        onSuccess: (ConsentForm) -> Unit,
        onFailure: (Failure) -> Unit
    ) {
        MessageLogger.info(LogMessage.UMP_FLOW_UMP_CONSENT_FORM_LOAD_START)
        // Loading is posted to the main thread; the loaded form goes to onSuccess, which in
        // showOrManageConsentForm posts the present step separately.
        UiThreadScheduler.scheduleOnMainThread(activity, { loadFormWithGateway(activity, onSuccess, onFailure) }, onFailure)
    }

    private fun loadFormWithGateway(
        activity: Activity,
        onSuccess: (ConsentForm) -> Unit,
        onFailure: (Failure) -> Unit
    ) {
        fun onFormLoaded(consentForm: ConsentForm) {
            MessageLogger.info(LogMessage.UMP_FLOW_UMP_CONSENT_FORM_LOAD_END_SUCCESS)
            onSuccess(consentForm)
        }

        // Load failures are reported as CONSENT_FORM_LOAD_FAILURE, distinct from the
        // CONSENT_FORM_SHOW_FAILURE used when a loaded form fails to show or dismiss cleanly.
        fun onFormLoadFailure(error: FormError) {
            MessageLogger.warn(LogMessage.UMP_FLOW_UMP_CONSENT_FORM_LOAD_END_FAILURE, error.errorCode, error.message)
            onFailure(
                failure(
                    Failure.FailureType.CONSENT_FORM_LOAD_FAILURE, error
                )
            )
        }

        consentGateway.loadConsentForm(
            activity,
            ::onFormLoaded,
            ::onFormLoadFailure
        )
    }

    private fun presentConsentForm(
        activity: Activity,
        consentForm: ConsentForm,
        onSuccess: () -> Unit,
        onFailure: (Failure) -> Unit
    ) {
        fun onFormPresented(error: FormError?) {
            if (error != null) {
                MessageLogger.warn(LogMessage.UMP_FLOW_UMP_CONSENT_FORM_PRESENT_END_FAILURE, error.errorCode, error.message)
                onFailure(
                    failure(
                        Failure.FailureType.CONSENT_FORM_SHOW_FAILURE, error
                    )
                )
            } else {
                // Set before onSuccess so that a showOrManageConsentForm call made from inside the
                // callback already takes the privacy options path.
                consentGiven = true
                MessageLogger.info(LogMessage.UMP_FLOW_UMP_CONSENT_FORM_PRESENT_END_SUCCESS)
                onSuccess()
            }
        }

        fun showForm() {
            consentGateway.presentConsentForm(
                consentForm, activity, ::onFormPresented
            )
        }

        MessageLogger.info(LogMessage.UMP_FLOW_UMP_CONSENT_FORM_PRESENT_START)
        // Presentation is posted to the main thread as its own step, separate from the load step
        // that produced consentForm.
        UiThreadScheduler.scheduleOnMainThread(activity, ::showForm, onFailure)
    }

    private fun requestConsentUpdateWithGateway(
        activity: Activity,
        consentInformation: ConsentInformation,
        onFailure: (Failure) -> Unit,
        onSuccess: () -> Unit
    ) {
        fun onUpdateSuccess() {
            MessageLogger.info(LogMessage.UMP_FLOW_UMP_CONSENT_UPDATE_END_SUCCESS)
            onSuccess()
        }

        fun onUpdateFailure(error: FormError) {
            MessageLogger.warn(LogMessage.UMP_FLOW_UMP_CONSENT_UPDATE_END_FAILURE, error.errorCode, error.message)
            onFailure(
                failure(
                    Failure.FailureType.CONSENT_INFO_UPDATE_FORM_UNAVAILABLE, error
                )
            )
        }

        MessageLogger.info(LogMessage.UMP_FLOW_UMP_CONSENT_UPDATE_START)
        consentGateway.requestConsentInfoUpdate(
            consentInformation = consentInformation,
            activity = activity,
            consentRequestParameters = UmpDebugSettings.buildRequestParameters(activity),
            onConsentInfoUpdateSuccessListener = { onUpdateSuccess() },
            onConsentInfoUpdateFailureListener = { error -> onUpdateFailure(error) }
        )
    }

    private fun getUserConsent(context: Context, consentInformation: ConsentInformation): UserConsent {
        return when (consentInformation.consentStatus) {
            CONSENT_NOT_REQUIRED -> UserConsent.NOT_REQUIRED
            CONSENT_REQUIRED -> UserConsent.REQUIRED
            // OBTAINED is split further by the gateway's isConsentGiven check: with it true the
            // result is GIVEN, with it false DENIED; any status outside 1 to 3 maps to UNKNOWN.
            CONSENT_OBTAINED -> if (consentGateway.isConsentGiven(context)) UserConsent.GIVEN else UserConsent.DENIED
            else -> UserConsent.UNKNOWN
        }
    }

    private fun getPrivacyOptionsRequirement(consentInformation: ConsentInformation): RegionConsentRequirement {
        // Any privacy options status other than NOT_REQUIRED or REQUIRED maps to
        // RegionConsentRequirement.UNKNOWN.
        return when (consentInformation.privacyOptionsRequirementStatus) {
            ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED -> RegionConsentRequirement.NOT_REQUIRED
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED -> RegionConsentRequirement.REQUIRED
            else -> RegionConsentRequirement.UNKNOWN
        }
    }

    private fun hasConsentStatus(consentInformation: ConsentInformation, consentStatuses: Set<Int>): Boolean {
        val consentStatus = consentInformation.consentStatus
        return consentStatus in consentStatuses
    }

    /**
     * The Failure's code is the SDK failure type's code, while the message carries both codes: for
     * type code c and UMP error code e, it reads a newline, "Bacon SDK: [errCode: c, ...]", then a
     * new line starting ", Google UMP SDK: [errCode: e, ...]".
     */
    private fun failure(
        failureType: Failure.FailureType,
        formError: FormError
    ): Failure =
        Failure(
            failureType.code,
            "\nBacon SDK: [errCode: ${failureType.code}, msg: ${failureType.message}]" +
                "\n, Google UMP SDK: [errCode: ${formError.errorCode}, msg: ${formError.message}]"
        )

}
