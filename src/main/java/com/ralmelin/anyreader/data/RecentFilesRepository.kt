package com.ralmelin.anyreader.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The Recents list, newest first, stored as a JSON array of [RecentFile] in DataStore
 * preferences. One instance per process, since DataStore allows only one active store per file.
 */
class RecentFilesRepository private constructor(context: Context) {

    private val store: DataStore<Preferences> = PreferenceDataStoreFactory.create {
        context.preferencesDataStoreFile("recent_files")
    }

    /** Newest first; empty until something is opened. */
    val recents: Flow<List<RecentFile>> = store.data.map { decode(it) }

    /**
     * Puts [file] at the top. An entry with the same uri is replaced, so reopening a file moves
     * it up and updates its name, kind and size.
     */
    suspend fun add(file: RecentFile) {
        store.edit { prefs ->
            prefs[RECENTS] = encode(listOf(file) + decode(prefs).filter { it.uri != file.uri })
        }
    }

    suspend fun remove(uri: String) {
        store.edit { prefs -> prefs[RECENTS] = encode(decode(prefs).filter { it.uri != uri }) }
    }

    suspend fun clear() {
        store.edit { it.remove(RECENTS) }
    }

    private fun decode(prefs: Preferences): List<RecentFile> =
        prefs[RECENTS]?.let { Json.decodeFromString(serializer, it) } ?: emptyList()

    private fun encode(list: List<RecentFile>): String = Json.encodeToString(serializer, list)

    companion object {
        private val RECENTS = stringPreferencesKey("recents")
        private val serializer = ListSerializer(RecentFile.serializer())

        @Volatile
        private var instance: RecentFilesRepository? = null

        /** The application context is kept, never the caller's activity. */
        fun get(context: Context): RecentFilesRepository =
            instance ?: synchronized(this) {
                instance ?: RecentFilesRepository(context.applicationContext).also { instance = it }
            }
    }
}
