/*
 * Serializable route with no arguments; as a data object it has exactly one instance.
 */
package com.ralmelin.anyreader.navigation

import kotlinx.serialization.Serializable

@Serializable
data object HomeRoute
