/*
 * Modal spinner the user cannot close; it stays up until the caller stops composing
 * SimpleProgress.
 */
package com.calrotor.cell.ui.theme.components

import androidx.compose.foundation.layout.width
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun SimpleProgress(){
    // An empty onDismissRequest plus both dismiss flags set to false means back presses and
    // outside taps do nothing.
    Dialog(
        onDismissRequest = { },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    ) {
        CircularProgressIndicator(
            modifier = Modifier
                .width(64.dp)
        )
    }
}
