/*
 * Serializable route that carries a document URI as a String along with its display name.
 */
package com.ralmelin.anyreader.navigation

import kotlinx.serialization.Serializable

@Serializable
data class PdfEditRoute(
    val uri: String,
    val displayName: String,
)
