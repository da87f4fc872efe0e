/*
 * Composable content run inside an AnimatedVisibilityScope that draws the top app bar with a
 * shared title and a menu icon button whose click opens the scaffold drawer.
 */
package com.calrotor.cell

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.IconButton
import androidx.compose.material.ScaffoldState
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class TopBarContent(
    private val scope: CoroutineScope,
    private val scaffoldState: ScaffoldState,
) : @Composable (AnimatedVisibilityScope) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) = with(scope) {
        TopAppBar(
            title = ComposableSingletonsMainActivity.title,
            navigationIcon = {
                IconButton(
                    onClick = {
                        this@TopBarContent.scope.launch {
                        // open() suspends, so it runs in the launched coroutine rather than
                        // directly in onClick.
                        scaffoldState.drawerState.open()
                        }
                    },
                    content = ComposableSingletonsMainActivity.menuIcon
                )
            }
        )
    }
}
