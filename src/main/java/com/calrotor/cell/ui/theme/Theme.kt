/*
 * Applies a light Material colour set built from UPrimary and USecondary, and offers button
 * colours that reuse USecondary so those buttons match secondary elements.
 */
package com.calrotor.cell.ui.theme

import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val UPrimary = Color(0xFF1565C0)
val USecondary = Color(0xFF00796B)

@Composable
fun UraganCellTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colors = lightColors(primary = UPrimary, secondary = USecondary, onSecondary = Color.White),
        content = content
    )
}

/**
 * Must be called during composition, since ButtonDefaults.buttonColors is itself composable.
 */
@Composable
fun secondaryButtonColors(): ButtonColors =
    ButtonDefaults.buttonColors(backgroundColor = USecondary, contentColor = Color.White)
