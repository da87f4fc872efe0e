/*
 * Shows a modal dialog for editing a waypoint's name, latitude, longitude and map flag, and
 * reports the outcome through onResult. Edits are held in Compose state seeded from the waypoint,
 * and the coordinates are kept as text until OK is pressed. OK runs every check, shows an error
 * for each failure, and writes into the waypoint only when none failed. The dialog has no
 * dismissal of its own, so leaving it depends on what the caller does in onResult.
 */
package com.calrotor.cell.ui.waypoints

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.calrotor.cell.UraganApplication
import com.calrotor.cell.db.Waypoint
import com.calrotor.cell.ui.theme.components.CheckboxWithCaption
import com.calrotor.cell.ui.theme.components.InputDouble
import com.calrotor.cell.ui.theme.components.InputText

/**
 * Turns a nullable coordinate into field text: null gives an empty field, and 55.75 gives "55.75".
 */
private fun Double?.d2s(): String = this?.toString() ?: ""

@Composable
fun WaypointDialog(waypoint: Waypoint, onResult : (WaypointDialogResult) -> Unit)
{
    // The application instance is used only for showError, which is given the context captured at
    // composition.
    val app = UraganApplication.instance
    val ctx = LocalContext.current

    // The empty onDismissRequest and both dismiss flags set to false make the Cancel and OK
    // buttons the only exits.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    ) {
        Box(
            modifier = Modifier
                .background(MaterialTheme.colors.background, RoundedCornerShape(8.dp))
            ,
            contentAlignment = Alignment.Center
        ) {

            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Параметры точки", style = MaterialTheme.typography.h6)

                // remember has no keys, so these values are seeded from the waypoint on first
                // composition only. If a different waypoint is passed while the dialog stays
                // shown, the fields keep the old text.
                var name by remember { mutableStateOf(waypoint.name) }
                // Coordinates are held as strings, so unfinished input such as "-" can be typed;
                // parsing happens only on OK.
                var lat by remember { mutableStateOf(waypoint.latitude.d2s()) }
                var lon by remember { mutableStateOf(waypoint.longitude.d2s()) }
                var showOnMap by remember { mutableStateOf(waypoint.show) }

                InputText(
                    "Название", name, true,
                    multiLine = false, modifier = Modifier.fillMaxWidth(),
                    onEditChange = { name = it }
                )
                InputDouble(
                    "Широта", lat, true,
                    multiLine = false, modifier = Modifier.fillMaxWidth(),
                    onEditChange = { lat = it }
                )

                InputDouble(
                    "Долгота", lon, true,
                    multiLine = false, modifier = Modifier.fillMaxWidth(),
                    onEditChange = { lon = it }
                )
                // The new value passed to the callback is ignored; the current state is simply
                // flipped.
                CheckboxWithCaption("Показывать на карте",
                    showOnMap,
                    Modifier
                        .padding(start = 8.dp)
                        .fillMaxWidth(),
                    onValueChanged = {showOnMap = !showOnMap})


                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top){
                    // Cancel hands back the same waypoint object, unchanged.
                    Button(
                        onClick = { onResult(WaypointDialogResult(waypoint, false)) },
                        content = {
                            Text(
                                "Отмена",
                                style = MaterialTheme.typography.button,
                            )
                        })
                    // Fields are checked first and copied into waypoint only when every check
                    // passes, so a rejected press leaves it unchanged; onResult is called then.
                    Button(
                        onClick = {
                            var wrong = false
                            var latitude = waypoint.latitude
                            var longitude = waypoint.longitude
                            if (name.isBlank()) {
                                wrong = true
                                // Checks do not stop at the first failure, so one press can show
                                // several messages.
                                app.showError(ctx, "Не заполнено наименование точки!")
                            }
                            if (lat.isBlank()) {
                                wrong = true
                                app.showError(ctx, "Не заполнена широта точки!")
                            }
                            try {
                                latitude = lat.toDouble()
                            } catch (e:Exception){
                                wrong = true
                                app.showError(ctx, "Некорректно заполнена широта точки!")
                            }
                            latitude?.let {
                                // If parsing failed, latitude still holds the waypoint's previous
                                // value, and that value is what gets range-checked here. The
                                // bounds are inclusive: 90 passes, while 95 parses but fails with
                                // the "incorrect" message.
                                if (it < -90 || it > 90) {
                                    wrong = true
                                    app.showError(ctx, "Некорректно заполнена широта точки!")
                                }
                            }
                            if (lon.isBlank()) {
                                wrong = true
                                app.showError(ctx, "Не заполнена долгота точки!")
                            }
                            try {
                                // The longitude steps follow the same blank, parse and range
                                // sequence as the latitude, each with its own messages.
                                longitude = lon.toDouble()
                            } catch (e:Exception){
                                wrong = true
                                app.showError(ctx, "Некорректно заполнена долгота точки!")
                            }
                            longitude?.let {
                                // The bounds are inclusive: 180 passes, and 180.5 fails.
                                if (it < -180 || it > 180) {
                                    wrong = true
                                    app.showError(ctx, "Некорректно заполнена долгота точки!")
                                }
                            }
                            if (!wrong) {
                                // The fields are written straight into the waypoint object the
                                // caller passed in, so the caller's object is changed before
                                // onResult receives it with true.
                                waypoint.name = name
                                waypoint.latitude = latitude
                                waypoint.longitude = longitude
                                waypoint.show = showOnMap
                                onResult(WaypointDialogResult(waypoint, true))
                            }
                        },
                        content = {
                            Text(
                                "OK",
                                style = MaterialTheme.typography.button,
                            )
                        })
                }

            }
        }
    }
}
