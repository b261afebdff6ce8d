/*
 * Exposes recent files from RecentFilesRepository as a StateFlow that starts as an empty list and
 * keeps collecting for five seconds after the last subscriber leaves. It also removes entries by
 * their URI string.
 */
package com.ralmelin.anyreader.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralmelin.anyreader.data.RecentFile
import com.ralmelin.anyreader.data.RecentFilesRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = RecentFilesRepository.get(application)

    /** Recent files from the repository. */
    val recents: StateFlow<List<RecentFile>> = repository.recents.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = emptyList(),
    )

    fun removeRecent(uri: String) {
        // Runs in viewModelScope, so the caller doesn't wait, and the removal is cancelled if the
        // view model is cleared first.
        viewModelScope.launch { repository.remove(uri) }
    }
}
