/*
 * Checks that the stored theme mode decides between light and dark, tested against both values of
 * the system night qualifier. Each case sets the qualifier and the stored mode, launches
 * MainActivity and polls until the screen's average luminance falls on the expected side of 0.5.
 * Dynamic colour is turned off first so that the app's own palette is measured, and it is turned
 * back on at the end.
 */
package com.ralmelin.anyreader

import android.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralmelin.anyreader.data.SettingsRepository
import com.ralmelin.anyreader.data.ThemeMode
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemeTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun themeFollowsTheStoredSetting() {
        val repo = SettingsRepository.get(ApplicationProvider.getApplicationContext())
        runBlocking { repo.setDynamicColor(false) }
        // (stored mode, system night mode, dark expected)
        val cases = listOf(
            Triple(ThemeMode.LIGHT, true, false),
            Triple(ThemeMode.DARK, false, true),
            Triple(ThemeMode.SYSTEM, false, false),
            Triple(ThemeMode.SYSTEM, true, true),
        )
        // LIGHT and DARK ignore the system setting, while SYSTEM follows it, so SYSTEM is tried
        // with night both off and on.
        for ((mode, systemNight, dark) in cases) {
            // The qualifiers are set before launch because the activity reads its configuration
            // when it is created.
            RuntimeEnvironment.setQualifiers(if (systemNight) "+night" else "+notnight")
            runBlocking { repo.setThemeMode(mode) }
            ActivityScenario.launch(MainActivity::class.java).use {
                // The first frames use the default settings: the store's first read ends off the main thread.
                compose.waitUntil("$mode, system night $systemNight, dark $dark", 10_000) { (averageLuminance() < 0.5) == dark }
            }
        }
        // The repository lasts for the whole run: the defaults go back for the other tests.
        runBlocking { repo.setDynamicColor(true) }
    }

    /**
     * Samples every eighth pixel in each direction and averages Color.luminance, which runs from 0
     * for black to 1 for white. For example, a 400 x 800 capture gives 50 x 100 = 5000 samples. A
     * result below 0.5 counts as dark.
     */
    private fun averageLuminance(): Float {
        val bitmap = compose.onRoot().captureToImage().asAndroidBitmap()
        var sum = 0f
        var count = 0
        for (y in 0 until bitmap.height step 8) for (x in 0 until bitmap.width step 8) {
            sum += Color.luminance(bitmap.getPixel(x, y))
            count++
        }
        return sum / count
    }
}
