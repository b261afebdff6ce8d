/*
 * A Robolectric test that works as a launcher. It picks a MAIN or VIEW intent from a system
 * property and starts MainActivity. It then waits in fixed steps, captures the root compose node
 * to a PNG and checks that something was written. Dynamic colour is switched off before launch and
 * back on afterwards, because the stored setting is shared by every test in the run.
 */
package com.ralmelin.anyreader

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralmelin.anyreader.data.SettingsRepository
import com.ralmelin.anyreader.testing.installPdfService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command: launches MainActivity under Robolectric, handing it the file named by the
 * system property anyreader.file as ACTION_VIEW when one is given, lets it settle and writes a PNG
 * of the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    /**
     * createEmptyComposeRule starts no activity of its own; it attaches to the compose content of
     * the activity that ActivityScenario launches below.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startsAndShowsTheScreen() {
        installPdfService()
        // orEmpty turns an unset property into an empty string, which the isBlank check below
        // reads as "no file given".
        val path = System.getProperty("anyreader.file").orEmpty()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Material 3 takes its dynamic colours from its API 34 styles, which Debian's aapt (API 29)
        // can't link: on this host they come out black, so the screen is shown in the app's own colours.
        runBlocking { SettingsRepository.get(context).setDynamicColor(false) }
        val intent = if (path.isBlank()) {
            Intent(context, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
        } else {
            Intent(context, MainActivity::class.java).setAction(Intent.ACTION_VIEW)
                .setData(Uri.fromFile(File(path).absoluteFile))
        }
        ActivityScenario.launch<MainActivity>(intent).use {
            settle()
            val bitmap = compose.onRoot().captureToImage().asAndroidBitmap()
            val out = File("target/screen.png").absoluteFile
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen written to ${out.path}")
            // This fails only if the capture has no width or nothing reached the disk.
            assertTrue(bitmap.width > 0 && out.length() > 0)
        }
        // This puts dynamic colour back on, since later tests read the same stored setting.
        runBlocking { SettingsRepository.get(context).setDynamicColor(true) }
    }

    /** Lets background loading and recomposition finish, as a device would in a few seconds. */
    private fun settle() {
        // 30 rounds of an idle wait plus a 100 ms sleep give at least three seconds of wall time
        // for work that the idle check does not track.
        repeat(30) {
            compose.waitForIdle()
            Thread.sleep(100)
        }
    }
}
