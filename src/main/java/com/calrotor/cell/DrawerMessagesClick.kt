/*
 * Drawer click handler that switches the view model to the messages page.
 */
package com.calrotor.cell

import androidx.compose.material.ScaffoldState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class DrawerMessagesClick(
    private val scope: CoroutineScope,
    private val activity: MainActivity,
    private val scaffoldState: ScaffoldState,
) : Function0<Unit> {
    override fun invoke() {
        // close() suspends, so it runs in a launched coroutine and the page switch below does not
        // wait for it.
        scope.launch { scaffoldState.drawerState.close() }
        activity.viewModel.setAppPage(AppPage.MESSAGES)
    }
}
