/*
 * A labelled text field that asks for a number keyboard. The caller holds the text and receives
 * each change through onEditChange, so the field shows only the editText passed back on
 * recomposition.
 */
package com.calrotor.cell.ui.theme.components

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

@Composable
fun InputNumber(
    editLabel: String,
    editText: String,
    editable: Boolean,
    multiLine: Boolean,
    modifier: Modifier,
    onEditChange: (String) -> Unit
) {
    // When editable is false, the field still shows its text but cannot be edited, and multiLine
    // false keeps the entry to one line.
    TextField(
        value = editText,
        modifier = modifier,
        readOnly = !editable,
        onValueChange = onEditChange,
        label = { Text(editLabel) },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number
        ),
        singleLine = !multiLine
    )
}
