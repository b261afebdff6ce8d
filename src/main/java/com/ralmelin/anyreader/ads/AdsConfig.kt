package com.ralmelin.anyreader.ads

import com.ralmelin.anyreader.BuildConfig

/** Single source of truth for ads configuration. */
object AdsConfig {
    // Debug builds use Google's test ad units.
    val BANNER_AD_UNIT_ID = if (BuildConfig.DEBUG) "ca-app-pub-3940256099942544/6300978111"
    else "YOUR_BANNER_AD_UNIT_ID"

    val INTERSTITIAL_AD_UNIT_ID = if (BuildConfig.DEBUG) "ca-app-pub-3940256099942544/1033173712"
    else "YOUR_INTERSTITIAL_AD_UNIT_ID"

    /**
     * 3 × 60 × 1000 = 180000 ms, three minutes.
     */
    const val INTERSTITIAL_COOLDOWN_MS = 3L * 60L * 1000L

    const val ACTIONS_PER_INTERSTITIAL = 6
}
