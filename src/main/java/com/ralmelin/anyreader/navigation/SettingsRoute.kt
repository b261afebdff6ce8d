/*
 * Serializable route with no arguments; as a data object, its toString prints only the name.
 */
package com.ralmelin.anyreader.navigation

import kotlinx.serialization.Serializable

@Serializable
data object SettingsRoute
