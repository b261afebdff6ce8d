// Stand-in for Google's Mobile Ads SDK, which no registry here serves: a network-less ad service
// with only the members AnyReader calls, so that the app runs.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

/** A banner that shows a plain placeholder, labelled "Ad", at its ad size once loaded. */
class AdView(context: Context) : TextView(context) {
    var adUnitId: String = ""
    private var adSize: AdSize? = null

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    /**
     * Nothing is fetched here: the request and adUnitId are ignored and a placeholder shows at
     * once, unlike the SDK.
     */
    fun loadAd(request: AdRequest) {
        text = "Ad"
        gravity = Gravity.CENTER
        setTextColor(Color.DKGRAY)
        setBackgroundColor(Color.LTGRAY)
        height = ((adSize?.height ?: 50) * resources.displayMetrics.density).toInt()
    }

    fun destroy() {
        text = ""
    }
}
