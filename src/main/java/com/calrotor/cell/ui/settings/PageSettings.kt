/*
 * Compose settings screen that edits a working copy of the stored preferences (device address,
 * user initials and three automatic-exchange flags) and writes them back only when Save passes
 * validation. Each field is seeded once from UraganApplication.instance.sysPrefs into remembered
 * MutableState, and the input callbacks change only that state, so nothing is persisted until the
 * Save click. The Save handler parses and range-checks the address and checks the initials'
 * length. It shows an error toast on any failure; otherwise it assigns every field to sysPrefs and
 * shows a success toast.
 */
package com.calrotor.cell.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calrotor.cell.MainViewModel
import com.calrotor.cell.UraganApplication
import com.calrotor.cell.ui.theme.components.InputNumber
import com.calrotor.cell.ui.theme.components.InputText
import com.calrotor.cell.ui.theme.components.UButton
import es.dmoral.toasty.Toasty

@Composable
fun PageSettings(
    viewModel: MainViewModel
) {
    val context = LocalContext.current
    Column(
        Modifier
            .padding(16.dp)
            .fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        val instance = UraganApplication.instance

        // remember runs the initializer only on the first composition, so the prefs are read once;
        // later recompositions keep the user's unsaved edits instead of reloading them. The
        // numeric id is held as text so the field can hold partial or invalid input.
        val userID = remember { mutableStateOf(instance.sysPrefs.userId.toString()) }
        val requestGps = remember { mutableStateOf(instance.sysPrefs.requestGps) }
        val broadcastGps = remember { mutableStateOf(instance.sysPrefs.broadcastGps) }
        val initials = remember { mutableStateOf(instance.sysPrefs.userInitials) }
        val requestMessages = remember { mutableStateOf(instance.sysPrefs.requestMessages) }

        Column(
            Modifier
                .weight(1f, true),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // Any text is accepted while typing; conversion and the 1..255 check happen only in
            // the Save handler.
            InputNumber(
                editLabel = "Адрес устройства (1-255)", editText = userID.readUserId(),
                editable = true, multiLine = true, modifier = Modifier.fillMaxWidth(),
                onEditChange = { userID.writeUserId(it) }
            )

            // Initials are limited to two upper-case characters
            InputText(
                editLabel = "Инициалы пользователя (2 символа)", editText = initials.readUserInitials(),
                editable = true, multiLine = true, modifier = Modifier.fillMaxWidth(),
                onEditChange = { initials.writeUserInitials(it.take(2).uppercase()) }
            )

            Text("Автоматически запрашивать координаты")
            Checkbox(checked = requestGps.readRequestGps(), onCheckedChange = { requestGps.writeRequestGps(it) })

            Text("Автоматически отправлять координаты")
            Checkbox(checked = broadcastGps.readBroadcastGps(), onCheckedChange = { broadcastGps.writeBroadcastGps(it) })

            Text("Автоматически получать сообщения")
            Checkbox(checked = requestMessages.readRequestMessages(), onCheckedChange = { requestMessages.writeRequestMessages(it) })

        }

        UButton(
            "Сохранить",
            enabled = true,
            onClick = {

                // Validate the address (1..255) and initials before saving
                var wrongUID = true
                var userAddress = 0

                try {
                    // toInt throws on empty, non-numeric or Int-overflowing text, and the empty
                    // catch then leaves userAddress at 0 and wrongUID true. For example, "abc"
                    // stays 0 and is then rejected by the range check below.
                    userAddress = userID.readUserId().toInt()
                    wrongUID = false
                } catch (ex: Exception) {
                }

                if (userAddress < 1 || userAddress > 255) {
                    // This also covers text that parses but is out of range: "300" gives 300 >
                    // 255, so wrongUID is set back to true. A bad address and bad initials can
                    // both toast on one click.
                    Toasty.error(context, "Некорректный адрес устройства!").show()
                    wrongUID = true
                }

                if (initials.readUserInitials().trim().length != 2) {
                    // Because onEditChange keeps at most two characters, a trimmed length of 2
                    // means the raw value is exactly two characters with no edge spaces. " A"
                    // fails here, since it trims to length 1.
                    Toasty.error(context, "Некорректные инициалы пользователя!").show()

                } else if (!wrongUID) {

                    // This is reached only when both checks pass, so all five preferences are
                    // written together or none are.
                    instance.sysPrefs.broadcastGps = broadcastGps.readBroadcastGps()
                    instance.sysPrefs.requestGps = requestGps.readRequestGps()
                    instance.sysPrefs.requestMessages = requestMessages.readRequestMessages()
                    instance.sysPrefs.userId = userAddress
                    instance.sysPrefs.userInitials = initials.readUserInitials()
                    Toasty.success(context, "Настройки сохранены").show()

                }

            }
        )

    }
}

/**
 * The read/write extensions just get or set value; they bind by type only, so any
 * MutableState<String> or MutableState<Boolean> works with any of them.
 */
private fun MutableState<String>.readUserId(): String {
    return this.value
}

private fun MutableState<String>.writeUserId(value: String) {
    this.value = value
}

private fun MutableState<Boolean>.readRequestGps(): Boolean {
    return this.value
}

private fun MutableState<Boolean>.writeRequestGps(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.readBroadcastGps(): Boolean {
    return this.value
}

private fun MutableState<Boolean>.writeBroadcastGps(value: Boolean) {
    this.value = value
}

private fun MutableState<String>.readUserInitials(): String {
    return this.value
}

private fun MutableState<Boolean>.readRequestMessages(): Boolean {
    return this.value
}

private fun MutableState<Boolean>.writeRequestMessages(value: Boolean) {
    this.value = value
}

private fun MutableState<String>.writeUserInitials(value: String) {
    this.value = value
}
