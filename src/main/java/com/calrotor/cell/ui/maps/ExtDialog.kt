/*
 * Shows a modal dialog of five buttons and reports the one pressed through onResult as an
 * ExtDialogResult, and a dismissal outside the buttons reports CANCEL just as the close button
 * does. Compose's Dialog does not hide itself on dismissal, so the caller must stop composing
 * ExtDialog after a result for it to close. The icons and the close content come from shared
 * lambdas in ComposableSingletons.
 */
package com.calrotor.cell.ui.maps

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.calrotor.cell.MainViewModel

/**
 * The online map's choices: locate or save the device's ("cross") or the phone's ("android")
 * position, or close.
 */
@Composable
fun ExtDialog(viewModel: MainViewModel, onResult: (ExtDialogResult) -> Unit) {
    Dialog(onDismissRequest = { onResult(ExtDialogResult.CANCEL) }) {
        Column(
            modifier = Modifier
                .background(MaterialTheme.colors.background, RoundedCornerShape(8.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Each row puts locate before save for one source, so among buttons with the same
            // caption the locate one comes first in the tree; MapTest picks them by that index.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ExtButton("cross", ComposableSingletons.locateCrossIcon) { onResult(ExtDialogResult.LOCATION_CROSS) }
                ExtButton("cross", ComposableSingletons.saveCrossIcon) { onResult(ExtDialogResult.SAVE_CROSS) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ExtButton("android", ComposableSingletons.locateAndroidIcon) { onResult(ExtDialogResult.LOCATION_ANDROID) }
                ExtButton("android", ComposableSingletons.saveAndroidIcon) { onResult(ExtDialogResult.SAVE_ANDROID) }
            }
            // The close content is a shared lambda, which must match Button's RowScope content
            // type.
            Button(onClick = { onResult(ExtDialogResult.CANCEL) }, content = ComposableSingletons.closeContent)
        }
    }
}

/**
 * Button with an icon followed by a caption indented 4 dp; the icon lambda runs in the button's
 * RowScope, so both sit in one row.
 */
@Composable
private fun ExtButton(word: String, icon: @Composable RowScope.() -> Unit, onClick: () -> Unit) {
    Button(onClick = onClick) {
        icon()
        Text(word, modifier = Modifier.padding(start = 4.dp))
    }
}
