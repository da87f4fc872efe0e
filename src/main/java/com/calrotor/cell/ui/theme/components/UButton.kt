/*
 * Renders a Material button with 20dp rounded corners and an upper-cased label drawn in the
 * onPrimary color. The selected flag only switches the background from primary to secondary, while
 * enabled and onClick go straight to Button.
 */
package com.calrotor.cell.ui.theme.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun UButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    Button(
        modifier = modifier,
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.buttonColors(
            backgroundColor = if (selected) MaterialTheme.colors.secondary else MaterialTheme.colors.primary
        ),
    ) {
        // The 8dp padding is added on top of the button's own content padding.
        Text(
            modifier = Modifier.padding(8.dp),
            text = text.uppercase(),
            style = MaterialTheme.typography.button.copy(color = MaterialTheme.colors.onPrimary)
        )
    }
}
