/*
 * Gathers ad consent through the User Messaging Platform, initializes the Mobile Ads SDK once
 * consent allows it, and shows interstitial ads on a cadence. All state lives in this singleton
 * and is changed both by calls and by SDK callbacks. `start` must run first, because
 * `onUserAction` does nothing until `isReady` turns true after initialization. Each counted action
 * either shows the preloaded interstitial, when both the action and cooldown thresholds are met,
 * or starts a preload if none is held.
 */
package com.ralmelin.anyreader.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

private const val TAG = "AdsManager"

/**
 * Interstitial ads with safety rails:
 *  - consent (UMP) is gathered first and ads are initialized only when
 *    `canRequestAds()`;
 *  - interstitials fire only every 6 user actions and at most once every
 *    3 minutes.
 */
object AdsManager {
    /**
     * The SupervisorJob keeps one failed coroutine from cancelling the scope, and IO keeps SDK
     * initialization off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _isReady = MutableStateFlow(false)
    val isReady: StateFlow<Boolean> = _isReady

    /**
     * Guards `initializeSdk`, which `start` can reach twice: once from its direct check and once
     * from a consent callback.
     */
    private var initStarted = false
    private var interstitial: InterstitialAd? = null
    private var interstitialLoading = false
    private var actionCount = 0
    /**
     * Zero makes the first cooldown check pass, since the current time minus zero is far above any
     * cooldown.
     */
    private var lastShownAtMs = 0L

    fun start(activity: Activity) {
        val consent = UserMessagingPlatform.getConsentInformation(activity)
        consent.requestConsentInfoUpdate(
            activity,
            ConsentRequestParameters.Builder().build(),
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { error ->
                    if (error != null) Log.w(TAG, "Consent form: ${error.message}")
                    // A form error is only logged, and consent is still checked, so consent stored
                    // earlier can still enable ads.
                    if (consent.canRequestAds()) initializeSdk(activity)
                }
            },
            { error ->
                Log.w(TAG, "Consent update: ${error.message}")
                // A failed update leaves the earlier consent state in place, which may still
                // permit ads.
                if (consent.canRequestAds()) initializeSdk(activity)
            },
        )
        // If a previous session already consented, start right away.
        if (consent.canRequestAds()) initializeSdk(activity)
    }

    private fun initializeSdk(context: Context) {
        if (initStarted) return
        initStarted = true
        // Only the application context enters the coroutine, so the Activity is not held by it.
        val app = context.applicationContext
        scope.launch {
            MobileAds.initialize(app) { _isReady.value = true }
        }
    }

    /**
     * Call after each valued user action. Shows an interstitial on a strict cadence.
     */
    fun onUserAction(activity: Activity) {
        if (!_isReady.value) return
        // The counter keeps growing while no ad is loaded, so the first action after an ad arrives
        // can show it once the cooldown has passed.
        actionCount++
        val due = actionCount >= AdsConfig.ACTIONS_PER_INTERSTITIAL &&
            System.currentTimeMillis() - lastShownAtMs >= AdsConfig.INTERSTITIAL_COOLDOWN_MS
        // A local copy keeps the null check and `show` on the same instance, even if a callback
        // clears the field.
        val ad = interstitial
        if (due && ad != null) {
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    interstitial = null
                    preloadInterstitial(activity)
                }
                override fun onAdFailedToShowFullScreenContent(error: AdError) {
                    Log.w(TAG, "Interstitial show failed: ${error.message}")
                    interstitial = null
                }
            }
            // Both are reset before showing, so the cooldown is measured from the show attempt.
            actionCount = 0
            lastShownAtMs = System.currentTimeMillis()
            ad.show(activity)
        } else if (ad == null) {
            // A loaded ad that is not yet due is kept, and only a missing ad triggers a load.
            preloadInterstitial(activity)
        }
    }

    private fun preloadInterstitial(context: Context) {
        // Prevents parallel loads and replacing an ad that is already held.
        if (interstitialLoading || interstitial != null) return
        interstitialLoading = true
        InterstitialAd.load(
            context.applicationContext,
            AdsConfig.INTERSTITIAL_AD_UNIT_ID,
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialLoading = false
                    interstitial = ad
                }
                override fun onAdFailedToLoad(error: LoadAdError) {
                    interstitialLoading = false
                    interstitial = null
                    Log.w(TAG, "Interstitial load failed: ${error.message}")
                }
            },
        )
    }
}
