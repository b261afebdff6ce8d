// Stand-in for Google's Mobile Ads SDK, which no registry here serves: a network-less ad service
// with only the members AnyReader calls, so that the app runs.
package com.google.android.gms.ads

class AdRequest private constructor() {
    /**
     * Unlike the SDK's builder, this one takes no options, so every request is the same.
     */
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
