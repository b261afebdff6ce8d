/*
 * Serializable record of one recent file; size defaults to -1 and open time to 0.
 */
package com.ralmelin.anyreader.data

import kotlinx.serialization.Serializable

@Serializable
data class RecentFile(
    val uri: String,
    val displayName: String,
    val kind: FileKind,
    val sizeBytes: Long = -1,
    val lastOpenedEpochMs: Long = 0L,
)
