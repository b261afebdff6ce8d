/*
 * Provides ready-made composable lambdas for a viewer scaffold's slots: a back-arrow icon and two
 * empty lambdas for slots that should show nothing.
 */
package com.ralmelin.anyreader.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Each lambda is created once when the object initializes, so every caller passing one of these
 * fields gets the same instance rather than a new lambda.
 */
internal object ViewerScaffoldSlots {
  // Back-navigation icon
  @JvmField
  val backIcon: @Composable () -> Unit = {
     Icon(
       imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
       contentDescription = "Back"
     )
  }

  // Empty slot content
  @JvmField
  val noActions: @Composable () -> Unit = {
  }

  // Empty slot content
  @JvmField
  val noSnackbarHost: @Composable () -> Unit = {
  }
}
