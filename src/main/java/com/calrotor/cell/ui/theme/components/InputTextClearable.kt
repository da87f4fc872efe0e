/*
 * Single-line variant of the stateless text field with a trailing close button; the button only
 * calls onClear, so the caller must reset editText itself.
 */
package com.calrotor.cell.ui.theme.components

import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun InputTextClearable(editLabel:String, editText:String, editable:Boolean, modifier:Modifier, onClear:() -> Unit, onEditChange: (String) -> Unit){
    // readOnly only blocks typing; the trailing clear button stays enabled, so onClear can still
    // fire when editable is false.
    TextField(
        value = editText,
        onValueChange = onEditChange,
        modifier = modifier,
        readOnly = !editable,
        label ={ Text(text = editLabel)},
        singleLine = true,
        trailingIcon = {
            IconButton(
                onClick = {onClear()}
            ) {
                Icon(Icons.Default.Close, null)
            }
        }
    )
}
