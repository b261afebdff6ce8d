// Stand-in for Google's Mobile Ads SDK, which no registry here serves: a network-less ad service
// with only the members AnyReader calls, so that the app runs.
package com.google.android.gms.ads

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}
