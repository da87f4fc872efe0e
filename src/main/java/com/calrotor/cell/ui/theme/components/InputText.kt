/*
 * Stateless text field: the caller keeps the text and must pass each value from onEditChange back
 * as editText, or edits won't appear.
 */
package com.calrotor.cell.ui.theme.components

import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun InputText(editLabel:String, editText:String, editable:Boolean, multiLine:Boolean, modifier:Modifier, onEditChange: (String) -> Unit){
    TextField(
        value = editText,
        onValueChange = onEditChange,
        modifier = modifier,
        readOnly = !editable,
        label ={ Text(text = editLabel)},
        singleLine = !multiLine
    )
}
