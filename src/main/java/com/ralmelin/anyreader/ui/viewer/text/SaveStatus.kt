/*
 * Defines the states of a file write, from Idle through Working to Saved or Failed, each carrying
 * what the user needs to know.
 */
package com.ralmelin.anyreader.ui.viewer.text

/** Outcome of a file write. */
sealed interface SaveStatus {
    data object Idle : SaveStatus
    data object Working : SaveStatus
    data class Saved(val savedAs: Boolean) : SaveStatus
    data class Failed(val message: String, val needsSaveAs: Boolean) : SaveStatus
}
