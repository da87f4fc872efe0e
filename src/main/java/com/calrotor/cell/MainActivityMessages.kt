/*
 * Composes the activity's transient UI from view-model state. It shows a progress indicator while
 * loading and one toast for each non-blank success, error or warning message. Below that it shows
 * the device-operations screen or the device list, depending on the Bluetooth connection flag.
 */
package com.calrotor.cell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.calrotor.cell.ui.theme.components.SimpleProgress
import es.dmoral.toasty.Toasty

class MainActivityMessages(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        val progress by activity.viewModel.progress.collectAsState()
        if (progress) SimpleProgress()
        val successMessage by activity.viewModel.successMessage.collectAsState()
        val errorMessage by activity.viewModel.errorMessage.collectAsState()
        val warningMessage by activity.viewModel.warningMessage.collectAsState()
        if (successMessage.isNotBlank()) {
            Toasty.success(activity, successMessage).show()
            // The message is cleared right after it is shown. While it stays non-blank, each
            // recomposition would show the toast again.
            activity.viewModel.clearSuccessMessage()
        }
        if (errorMessage.isNotBlank()) {
            Toasty.error(activity, errorMessage).show()
            activity.viewModel.clearErrorMessage()
        }
        if (warningMessage.isNotBlank()) {
            Toasty.warning(activity, warningMessage).show()
            activity.viewModel.clearWarningMessage()
        }

        val connected by activity.viewModel.connectedBluetooth.collectAsState()

        if (connected) activity.DeviceOps() else activity.DeviceList()
    }
}
