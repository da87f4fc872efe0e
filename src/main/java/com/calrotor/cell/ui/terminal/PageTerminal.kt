/*
 * Shows a terminal-style screen that sends requests through MainViewModel and lists the messages
 * it holds in incoming. A horizontally scrolling row of buttons each fires one view model call and
 * reads nothing back. The message area below recomposes whenever incoming emits a new list and
 * draws it newest first. Both scroll positions are remembered, so they survive these
 * recompositions.
 */
package com.calrotor.cell.ui.terminal

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.calrotor.cell.MainViewModel
import com.calrotor.cell.ui.theme.components.UButton

@Composable
fun PageTerminal(viewModel: MainViewModel) {

    // collectAsState with no initial value needs a StateFlow, and state always holds its current
    // list. The page reads nothing beyond this collected list.
    val state by viewModel.incoming.collectAsState()
    // Each axis has its own remembered state, so scrolling the button row does not move the
    // message list, and neither resets when a new message arrives.
    val scrollStateV = rememberScrollState()
    val scrollState = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // There are nine buttons, and they may be wider than the screen, so the row scrolls
        // sideways instead of squeezing them.
        Row (
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(scrollState),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each button's click handler only invokes a view model method and does nothing with a
            // return value.
            UButton(text = "GPS") {
                viewModel.getGPS(false)
            }
            UButton(text = "VER") {
                viewModel.getVersion()
            }
            UButton(text = "SN") {
                viewModel.getSerialNumber()
            }
            UButton(text = "D_LENGTH") {
                viewModel.getDataLength(false)
            }
            UButton(text = "D_VALUE") {
                viewModel.getDataValue()
            }
            UButton(text = "NET_ID_INDEX") {
                viewModel.getNetIdIndex()
            }
            UButton(text = "PASS_INDEX") {
                viewModel.getPassIndex()
            }
            UButton(text = "FREQUENCY_INDEX") {
                viewModel.getFrequencyIndex()
            }
            UButton(text = "MSG_BROADCAST") {
                viewModel.testMessageBroadcast()
            }
        }
        // weight(1f) gives this column all the height the button row leaves free. Messages taller
        // than that space scroll inside it.
        Column(
            modifier = Modifier
                .verticalScroll(scrollStateV)
                .fillMaxWidth()
                .weight(1f, fill = true)
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // Newest incoming messages are shown first
            state.reversed().forEach { message ->
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Messages are shown unaltered in caption style and left-aligned inside a
                    // centred full-width column.
                    Text(
                        text = message,
                        style = MaterialTheme.typography.caption,
                        textAlign = TextAlign.Start
                    )

                }
            }
        }


    }
}
