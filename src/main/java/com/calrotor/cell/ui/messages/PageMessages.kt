/*
 * Shows the view model's message list in a scrolling area above a text input row, with an info
 * card in place of the list when it is empty. Both the list and the field's text come from
 * MainViewModel flows through collectAsState, so each edit goes back through setMessageText and
 * returns to the field as new state. Sending passes the current text to sendMessage, clears the
 * field, and later scrolls to the end of the list.
 */
package com.calrotor.cell.ui.messages

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrotor.cell.Constants
import com.calrotor.cell.MainViewModel
import com.calrotor.cell.ui.theme.secondaryButtonColors
import com.calrotor.cell.ui.theme.components.InfoCard
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun PageMessages(viewModel: MainViewModel) {
    // This scope belongs to the composition, so a pending delayed scroll is cancelled if the
    // screen leaves the composition.
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()
    Column(Modifier.fillMaxSize()) {
        // The weight gives the list only the height left after the input row and bottom spacer, so
        // the row stays at the bottom and only the list scrolls.
        Column(Modifier.weight(1f).verticalScroll(scroll)) {
            val messages by viewModel.messages.collectAsState()
            if (messages.isEmpty()) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(16.dp)) {
                    InfoCard("Нет сообщений", viewModel::getMessage)
                }
            } else {
                messages.forEach { message ->
                    MessageCard(message)
                }
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            val textField by viewModel.messageText.collectAsState()
            TextField(
                value = textField,
                onValueChange = { viewModel.setMessageText(it) },
                modifier = Modifier.weight(1f),
                label = { Text("Сообщение") },
                isError = textField.length > Constants.MAX_SMS_LENGTH
            )
            // A field that is empty or holds only whitespace hides the button, so such text can't
            // be sent from here.
            AnimatedVisibility(textField.isNotBlank()) {
                Button(
                    onClick = {
                        viewModel.sendMessage(viewModel.messageText.value)
                        viewModel.setMessageText("")
                        // Wait for the new message to appear, then scroll to it
                        scope.launch {
                            delay(1000)
                            // maxValue is read once the delay ends, so it covers the new message
                            // only if the list has laid it out by then.
                            scroll.animateScrollTo(scroll.maxValue)
                        }
                    },
                    shape = RoundedCornerShape(50),
                    colors = secondaryButtonColors()
                ) {
                    Text("Отправить")
                }
            }
        }
        Spacer(Modifier.height(32.dp))
    }
}
