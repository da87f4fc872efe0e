/*
 * Two toolbar icon buttons, one with a left chevron and one with a menu icon, that pass taps
 * straight to the caller's lambda. Neither keeps any state, and both share the same vertical
 * padding.
 */
package com.calrotor.cell.ui.theme.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import com.calrotor.cell.R

@Composable
fun ToolbarBackButton(onButtonClick: () -> Unit) {
    // The test tag gives UI tests a fixed handle on this button, and the padding adds 16 dp above
    // and below the icon.
    IconButton(
        onClick = onButtonClick,
        modifier = Modifier.semantics { testTag = "appbar_back" }.padding(top = 16.dp, bottom = 16.dp)
    ) {
        Icon(
            painter = painterResource(id = R.drawable.ic_baseline_chevron_left_24),
            contentDescription = ""
        )
    }
}

@Composable
fun ToolbarMenuButton(onButtonClick: () -> Unit) {
    // Same layout as the back button, but with its own tag so tests can tell the two apart.
    IconButton(
        onClick = onButtonClick,
        modifier = Modifier.semantics { testTag = "appbar_menu" }.padding(top = 16.dp, bottom = 16.dp)
    ) {
        Icon(
            painter = painterResource(id = R.drawable.ic_baseline_menu_24),
            contentDescription = ""
        )
    }
}
