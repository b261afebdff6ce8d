// Stand-in for Google's User Messaging Platform, which no registry here serves: consent is gathered
// at once, as a network-less service would let the app go on. Only the members AnyReader calls.
package com.google.android.ump

import android.app.Activity
import android.content.Context

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build(): ConsentRequestParameters = ConsentRequestParameters()
    }
}

class ConsentInformation internal constructor() {
    private var gathered = false

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }

    /** No consent form is required here: the update succeeds and consent counts as gathered. */
    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener,
    ) {
        gathered = true
        onSuccess.onConsentInfoUpdateSuccess()
    }

    /**
     * This is false only until requestConsentInfoUpdate has run once, whereas UMP reads the stored
     * consent status.
     */
    fun canRequestAds(): Boolean = gathered
}

fun interface OnConsentFormDismissedListener {
    fun onConsentFormDismissed(error: FormError?)
}

object UserMessagingPlatform {
    private val consent = ConsentInformation()

    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation = consent

    /** No form to show: the listener hears at once, with no error. */
    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) {
        listener.onConsentFormDismissed(null)
    }
}
