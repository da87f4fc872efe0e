/*
 * Draws one chat message as a card bubble whose side, color and corner shape depend on the message
 * type. Those three values are chosen up front. A full-width Row then places the Card at its end
 * or start, and a Column inside stacks the message text above its timestamp. Nothing is kept
 * between calls, so each recomposition works everything out again from the message.
 */
package com.calrotor.cell.ui.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrotor.cell.CrossMessage
import com.calrotor.cell.CrossMessageType
import com.calrotor.cell.ui.theme.UPrimary
import com.calrotor.cell.ui.theme.USecondary
import java.text.SimpleDateFormat

@Composable
fun MessageCard (message: CrossMessage) {
    // Outgoing messages push the bubble to the right edge, and every other type stays at the
    // start.
    val alignment = if (message.type == CrossMessageType.OUTGOING) Arrangement.End
            else Arrangement.Start
    // The single 2.dp corner marks the bubble's tail. It sits bottom-left for incoming messages
    // and bottom-right for any other type.
    val cardShape = if (message.type == CrossMessageType.INCOMING) RoundedCornerShape(
        topStart = 16.dp,
        topEnd = 16.dp,
        bottomStart = 2.dp,
        bottomEnd = 16.dp)
    else RoundedCornerShape(
        topStart = 16.dp,
        topEnd = 16.dp,
        bottomStart = 16.dp,
        bottomEnd = 2.dp)
    // Outgoing bubbles take USecondary, and every other type falls back to UPrimary.
    val backgroundColor = if (message.type == CrossMessageType.OUTGOING) USecondary else UPrimary
    Row (
        modifier = Modifier
            .padding(8.dp)
            .fillMaxWidth(),
        horizontalArrangement = alignment,
        verticalAlignment = Alignment.Top) {
        // The 120.dp minimum keeps a bubble whose text is a single short word from collapsing
        // below that width.
        Card(
            modifier = Modifier
                .padding(8.dp)
                .defaultMinSize(minWidth = 120.dp),
            shape = cardShape,
            backgroundColor = backgroundColor,
            elevation = 4.dp
        ) {
            Column(
                modifier = Modifier.padding(
                    start = 16.dp,
                    end = 16.dp,
                    top = 8.dp,
                    bottom = 8.dp
                ),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(text = message.text, style = MaterialTheme.typography.body1)
                // The pattern gives day.month.year with 24-hour time and seconds. SimpleDateFormat
                // built from a pattern alone uses the default locale and time zone, and a new
                // instance is created on every recomposition.
                val formatter = SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
                // Setting letterSpacing to 0 overrides the spacing of the overline style so the
                // timestamp stays compact.
                Text(
                    text = formatter.format(message.timeStamp), style =
                    MaterialTheme.typography.overline.copy(letterSpacing = 0.sp)
                )
            }
        }
    }
}
