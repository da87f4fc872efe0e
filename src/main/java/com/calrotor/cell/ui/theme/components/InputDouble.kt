/*
 * A labelled text field that asks for a decimal keyboard. The caller owns the text and gets every
 * edit through onEditChange, so the field shows only what the caller passes back as editText.
 */
package com.calrotor.cell.ui.theme.components

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

@Composable
fun InputDouble(
    editLabel: String,
    editText: String,
    editable: Boolean,
    multiLine: Boolean,
    modifier: Modifier,
    onEditChange: (String) -> Unit
) {
    // The keyboard type is only a hint, so typed or pasted text still reaches onEditChange without
    // any decimal check.
    TextField(
        value = editText,
        modifier = modifier,
        readOnly = !editable,
        onValueChange = onEditChange,
        label = { Text(editLabel) },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Decimal
        ),
        singleLine = !multiLine
    )
}
