// Stand-in for Google's Mobile Ads SDK, which no registry here serves: a network-less ad service
// with only the members AnyReader calls, so that the app runs.
package com.google.android.gms.ads

import android.content.Context

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: Any)
}

object MobileAds {
    /** Nothing to set up without a network: initialisation completes at once. */
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        // The listener runs synchronously here, with Unit as its status, unlike the SDK.
        listener.onInitializationComplete(Unit)
    }
}
