// Stand-in for Google's Mobile Ads SDK, which no registry here serves: a network-less ad service
// with only the members AnyReader calls, so that the app runs.
package com.google.android.gms.ads

/**
 * Unlike the SDK's AdError, this holds no domain or cause.
 */
open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)
