/*
 * Click handler that sets the shared showExtDialog state to true, so Compose readers of it
 * recompose.
 */
package com.calrotor.cell

import androidx.compose.runtime.MutableState

private class ShowExtDialogClick(
    private val showExtDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() { showExtDialog.value = true }
}
