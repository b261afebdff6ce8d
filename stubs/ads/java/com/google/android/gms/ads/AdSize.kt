// Stand-in for Google's Mobile Ads SDK, which no registry here serves: a network-less ad service
// with only the members AnyReader calls, so that the app runs.
package com.google.android.gms.ads

import android.content.Context

/** A banner size in dp. */
class AdSize(val width: Int, val height: Int) {
    /**
     * The height here is always 50, whereas the SDK adapts it to the device and width.
     */
    companion object {
        /** An anchored banner as wide as asked, at the standard banner height. */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize =
            AdSize(width, 50)
    }
}
