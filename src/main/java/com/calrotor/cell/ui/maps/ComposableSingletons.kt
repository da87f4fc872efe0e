/*
 * Holds reusable composable lambdas with a RowScope receiver, so each fits a row-content slot such
 * as a Material Button's content. Four of them draw a single filled icon with no content
 * description, and one pairs a close icon with a text label.
 */
package com.calrotor.cell.ui.maps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Save
import androidx.compose.runtime.Composable

/**
 * @suppress
 */
internal object ComposableSingletons {
  /**
   * @suppress
   */
  internal val locateCrossIcon: @Composable (RowScope.() -> Unit) = @Composable {
    Icon(Icons.Filled.GpsFixed, null)
  }

  /**
   * @suppress
   */
  internal val saveCrossIcon: @Composable (RowScope.() -> Unit) = @Composable {
    Icon(Icons.Filled.Save, null)
  }

  /**
   * @suppress
   */
  internal val locateAndroidIcon: @Composable (RowScope.() -> Unit) = @Composable {
    // Draws the same GpsFixed icon as locateCrossIcon; the two differ only by name, as do the two
    // save icons.
    Icon(Icons.Filled.GpsFixed, null)
  }

  /**
   * @suppress
   */
  internal val saveAndroidIcon: @Composable (RowScope.() -> Unit) = @Composable {
    Icon(Icons.Filled.Save, null)
  }

  /**
   * @suppress
   */
  internal val closeContent: @Composable (RowScope.() -> Unit) = @Composable {
    Icon(Icons.Filled.Close, null)
    // The label is a hardcoded string rather than one read from string resources.
    Text("ЗАКРЫТЬ")
  }
}
