/*
 * Shows a banner ad in Compose only once AdsManager reports ready, and never in previews. The
 * AdView is built, sized to the screen width and asked for an ad once while the composable stays
 * in composition. It is destroyed when the composable leaves.
 */
package com.ralmelin.anyreader.ads

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

/**
 * Adaptive anchored AdMob banner matching the screen width. Shows nothing
 * until the ads SDK reports it is ready, and nothing in inspection mode.
 */
@Composable
fun AdBanner(modifier: Modifier = Modifier) {
    if (LocalInspectionMode.current) return // no ad network in previews
    // Recomposes when readiness flips; while false, no AdView is created.
    val ready by AdsManager.isReady.collectAsState()
    if (!ready) return

    val context = LocalContext.current
    val adView = remember {
        AdView(context).apply {
            // Converts pixels to dp, truncating; for example, 1080 px at density 2.625 gives 411
            // dp.
            val widthDp = context.resources.displayMetrics.let { (it.widthPixels / it.density).toInt() }
            setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, widthDp))
            adUnitId = AdsConfig.BANNER_AD_UNIT_ID
            loadAd(AdRequest.Builder().build())
        }
    }
    // Keyed on Unit, so destroy runs only when the banner leaves composition.
    DisposableEffect(Unit) { onDispose { adView.destroy() } }

    Surface(color = MaterialTheme.colorScheme.surfaceContainer) {
        // The factory hands back the remembered view instead of creating another one.
        AndroidView(
            factory = { adView },
            modifier = modifier.fillMaxWidth().navigationBarsPadding()
        )
    }
}
