/*
 * Hosts the whole app in one activity: it captures incoming intents into a state flow, starts the
 * ads SDK, and composes a themed navigation host. Stored settings choose light or dark mode,
 * following the system when set to SYSTEM, and whether dynamic color is used. The navigation host
 * reads viewIntents and resets it to null through its callback after handling an intent.
 */
package com.ralmelin.anyreader

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.ralmelin.anyreader.ads.AdsManager
import com.ralmelin.anyreader.data.AppSettings
import com.ralmelin.anyreader.data.SettingsRepository
import com.ralmelin.anyreader.data.ThemeMode
import com.ralmelin.anyreader.navigation.AppNavHost
import com.ralmelin.anyreader.ui.theme.AnyReaderTheme
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Single activity hosting the whole Compose UI.
 *
 * The launch intent and any later intents delivered through onNewIntent are
 * fed to the navigation layer through a flow; the navigation layer clears it
 * once the intent has been handled.
 */
class MainActivity : ComponentActivity() {

    /**
     * Holds the latest intent still waiting to be handled, or null once consumed; a new intent
     * arriving first simply replaces it.
     */
    private val viewIntents = MutableStateFlow<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, as the splash screen library expects.
        installSplashScreen()
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Only a fresh launch forwards the launch intent, so recreation after rotation does not
        // handle it twice.
        if (savedInstanceState == null) {
            viewIntents.value = intent
        }
        // Intents delivered to the running activity overwrite the pending value.
        addOnNewIntentListener { newIntent -> viewIntents.value = newIntent }

        AdsManager.start(this)

        setContent {
            val repo = SettingsRepository.get(this)
            // Until the repository emits, the defaults from AppSettings() decide the theme.
            val settings by repo.settings.collectAsState(initial = AppSettings())
            val dark = when (settings.themeMode) {
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
            }
            AnyReaderTheme(darkTheme = dark, dynamicColor = settings.dynamicColor) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    AppNavHost(
                        viewIntents = viewIntents,
                        onViewIntentConsumed = { viewIntents.value = null }
                    )
                }
            }
        }
    }
}
