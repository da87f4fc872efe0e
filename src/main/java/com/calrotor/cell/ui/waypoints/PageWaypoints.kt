/*
 * Reads waypoints from a view-model state flow, so the list recomposes on each emission. The
 * waypoint being edited lives in remembered local state, and the dialog shows only while that
 * state is non-null.
 */
package com.calrotor.cell.ui.waypoints

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrotor.cell.MainViewModel
import com.calrotor.cell.db.Waypoint
import com.calrotor.cell.ui.theme.components.InfoCard

/**
 * The saved waypoints; a tap opens one in WaypointDialog, and OK saves it.
 */
@Composable
fun PageWaypoints(viewModel: MainViewModel) {
    val waypoints by viewModel.waypoints.collectAsState()
    var editing by remember { mutableStateOf<Waypoint?>(null) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each card's text is the name, a line break, then latitude and longitude as Kotlin prints
        // them, for example Дом\n55.1, 92.2 for 55.1 and 92.2.
        waypoints.forEach { waypoint ->
            InfoCard("${waypoint.name}\n${waypoint.latitude}, ${waypoint.longitude}") { editing = waypoint }
        }
    }
    editing?.let {
        // Editing is cleared before anything else, so the dialog closes on OK and on cancel alike,
        // and only a confirmed result reaches saveWaypoint.
        WaypointDialog(it) { res ->
            editing = null
            if (res.confirmSave) viewModel.saveWaypoint(res.waypoint)
        }
    }
}
