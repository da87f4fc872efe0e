/*
 * Two composable lambdas live in an object, so each is built once and the same instance is handed
 * to every place that uses it.
 */
package com.calrotor.cell

import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * The top bar's title and menu icon, as TopBarContent uses them.
 */
internal object ComposableSingletonsMainActivity {
    internal val title: @Composable () -> Unit = @Composable {
        Text(text = stringResource(id = R.string.app_name))
    }

    internal val menuIcon: @Composable () -> Unit = @Composable {
        // With a null contentDescription, accessibility services get no spoken label for the menu
        // icon.
        Icon(Icons.Filled.Menu, contentDescription = null)
    }
}
