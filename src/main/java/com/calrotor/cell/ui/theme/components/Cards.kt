package com.calrotor.cell.ui.theme.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A card with the text; a tap on it calls onClick.
 */
@Composable
fun InfoCard(text: String, onClick: () -> Unit = {}) {
    MessageBox(text, Color(0xFFE3F2FD), onClick)
}

/**
 * Like InfoCard, on a red background for what keeps the user from going on.
 */
@Composable
fun ErrorCard(text: String, onClick: () -> Unit = {}) {
    MessageBox(text, Color(0xFFFFEBEE), onClick)
}

@Composable
fun NotImplemented() {
    InfoCard("Раздел еще не реализован")
}

@Composable
private fun MessageBox(text: String, backgroundColor: Color, onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        backgroundColor = backgroundColor,
        elevation = 4.dp
    ) {
        Text(text = text, modifier = Modifier.padding(16.dp), style = MaterialTheme.typography.body1)
    }
}
