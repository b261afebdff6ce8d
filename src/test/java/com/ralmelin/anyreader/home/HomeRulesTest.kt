/*
 * Checks two home rules without UI: which FileKinds each recents filter keeps, and how often
 * AdsManager shows an interstitial as user actions pile up. Shows are counted from "Interstitial
 * shown" lines logged under the "Ads" tag, with time moved by Robolectric's system clock.
 */
package com.ralmelin.anyreader.home

import android.app.Activity
import com.ralmelin.anyreader.ads.AdsManager
import com.ralmelin.anyreader.data.FileKind
import com.ralmelin.anyreader.data.FileKind.*
import com.ralmelin.anyreader.ui.home.RecentsFilter
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {

    @Test fun eachFilterKeepsItsGroupAndOnlyAllKeepsTheRest() {
        val expected = mapOf(
            RecentsFilter.ALL to FileKind.entries,
            RecentsFilter.PDF to listOf(PDF),
            RecentsFilter.TEXT to listOf(TEXT, LOG, JSON, MARKDOWN, CODE),
            RecentsFilter.OFFICE to listOf(CSV, DOCX, XLSX, PPTX),
            RecentsFilter.DATA to listOf(SQLITE),
        )
        // Filtering keeps the declaration order of FileKind.entries, so each expected list must
        // follow it, and ALL must equal every entry.
        expected.forEach { (filter, kinds) -> assertEquals(kinds, FileKind.entries.filter(filter::matches)) }
    }

    /** Interstitials the ads stand-in logged as shown during [n] user actions. */
    private fun shownDuring(activity: Activity, n: Int): Int {
        // Clearing the log first makes the count cover only these [n] actions.
        ShadowLog.clear()
        repeat(n) { AdsManager.onUserAction(activity) }
        return ShadowLog.getLogsForTag("Ads").count { it.msg.startsWith("Interstitial shown") }
    }

    // Instrumenting the ads package puts AdsManager on Robolectric's clock, in a sandbox of its own.
    @Config(instrumentedPackages = ["com.ralmelin.anyreader.ads"])
    @Test fun interstitialOnTheSixthActionAndNotAgainWithinThreeMinutes() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AdsManager.start(activity)
        // The SDK stand-in reports ready from a background thread.
        repeat(1_000) { if (!AdsManager.isReady.value) Thread.sleep(10) }
        // Robolectric's clock starts near 0; a device's is far past the first cool-down.
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        // Five actions show nothing and the sixth shows; two minutes later six more show nothing,
        // but at three minutes one action shows.
        assertEquals(0, shownDuring(activity, 5))
        assertEquals(1, shownDuring(activity, 1))
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        assertEquals(0, shownDuring(activity, 6))
        // Three minutes after the show the count is already past 6, so the next action shows.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        assertEquals(1, shownDuring(activity, 1))
    }
}
