/*
 * Offline-maps page composable that renders nothing but the NotImplemented component.
 */
package com.calrotor.cell.ui.maps

import androidx.compose.runtime.Composable

import com.calrotor.cell.ui.theme.components.NotImplemented

@Composable
fun PageOfflineMaps() {
    NotImplemented()
}
