package com.ralmelin.anyreader.navigation

import kotlinx.serialization.Serializable

/**
 * Typed navigation destination for viewing a document.
 *
 * Carries the URI string and display name explicitly, so the viewer has them
 * as soon as it opens.
 */
@Serializable
data class ViewerRoute(
    val uri: String,
    val displayName: String,
    val kind: String,
    val startInEdit: Boolean = false
)
