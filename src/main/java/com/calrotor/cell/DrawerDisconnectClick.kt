/*
 * Click handler that launches a coroutine in the supplied scope to run the view model's
 * disconnect.
 */
package com.calrotor.cell

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class DrawerDisconnectClick(
    private val scope: CoroutineScope,
    private val activity: MainActivity
) : Function0<Unit> {
    override fun invoke() {
        scope.launch { activity.viewModel.disconnect() }
    }
}
