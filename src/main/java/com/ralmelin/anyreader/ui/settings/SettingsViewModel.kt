package com.ralmelin.anyreader.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralmelin.anyreader.data.AppSettings
import com.ralmelin.anyreader.data.RecentFilesRepository
import com.ralmelin.anyreader.data.SettingsRepository
import com.ralmelin.anyreader.data.ThemeMode
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Backs the Settings screen. Bridges user actions to [SettingsRepository]
 * (theme + dynamic-color toggles) and [RecentFilesRepository] (clear-recents
 * action), and exposes the live count of recents and the cache size.
 *
 * Every mutation runs inside [viewModelScope].
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = SettingsRepository.get(application)
    private val recentsRepository = RecentFilesRepository.get(application)

    /** Current AppSettings, shared while subscribed. */
    val settings: StateFlow<AppSettings> = repository.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AppSettings())

    /**
     * Live count of items in the user's Recents list, shared while subscribed.
     */
    val recentsCount: StateFlow<Int> = recentsRepository.recents
        .map { it.size }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    /** Cache directory size in bytes — recomputed when [refreshCacheSize] runs. */
    private val _cacheSizeBytes = MutableStateFlow(0L)
    /**
     * Exposed read-only so only this class updates the size.
     */
    val cacheSizeBytes: StateFlow<Long> = _cacheSizeBytes

    /**
     * Until this first walk finishes, cacheSizeBytes reads 0.
     */
    init { refreshCacheSize() }

    fun setThemeMode(mode: ThemeMode) {
        // Launched so the persistent write does not block the caller.
        viewModelScope.launch { repository.setThemeMode(mode) }
    }

    fun setDynamicColor(enabled: Boolean) {
        viewModelScope.launch { repository.setDynamicColor(enabled) }
    }

    /** Wipe the user's Recents. */
    fun clearRecents() {
        viewModelScope.launch { recentsRepository.clear() }
    }

    fun clearCache() {
        viewModelScope.launch(Dispatchers.IO) {
            // A null listing leaves the cache untouched. Only the children are deleted, so
            // cacheDir itself stays, and runCatching lets one failing entry not stop the rest.
            getApplication<Application>().cacheDir.listFiles()?.forEach { file ->
                runCatching { file.deleteRecursively() }
            }
            // This runs after the deletions, so the reported size shows whatever could not be
            // removed.
            refreshCacheSize()
        }
    }

    private fun refreshCacheSize() {
        viewModelScope.launch(Dispatchers.IO) {
            _cacheSizeBytes.value = withContext(Dispatchers.IO) {
                folderSize(getApplication<Application>().cacheDir)
            }
        }
    }

    /**
     * Directories add nothing; only regular files count, so an empty or missing folder sums to 0.
     */
    private fun folderSize(dir: File): Long =
        dir.walkBottomUp().filter { it.isFile }.sumOf { it.length() }
}
