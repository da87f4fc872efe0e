/*
 * Lays out a checkbox and its caption in one vertically centred row; the caller holds the checked
 * state and updates it in onValueChanged.
 */
package com.calrotor.cell.ui.theme.components

import androidx.compose.foundation.layout.Row
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun CheckboxWithCaption(caption: String, checked: Boolean, modifier: Modifier, onValueChanged: (Boolean) -> Unit) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onValueChanged)
        Text(text = caption)
    }
}
