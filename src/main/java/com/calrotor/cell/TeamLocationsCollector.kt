/*
 * Redraws every teammate's placemark whenever a refresh counter is emitted, and the emitted value
 * is only logged. For each team entry, the old marker is removed, if it has one. A tappable
 * placemark carrying the entry as user data is then added, and the entry is stored back with its
 * new marker.
 */
package com.calrotor.cell

import android.util.Log
import com.yandex.mapkit.mapview.MapView
import kotlinx.coroutines.flow.FlowCollector

class TeamLocationsCollector(private val activity: MainActivity, private val mapView: MapView) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        Log.d("Cross", "Refresh map: $value")
        activity.viewModel.team.keys.forEach { key ->
            val teamLocation = activity.viewModel.team[key]
            teamLocation?.let {
                it.marker?.let {
                    try {
                        mapView.map.mapObjects.remove(it)
                    } catch (e: Exception) {
                    }
                }
                val placemark = mapView.map.mapObjects.addPlacemark(it.location.position, activity.imageProviderTeam, activity.iconStyle)
                placemark.userData = it
                placemark.addTapListener(activity)
                it.marker = placemark
                activity.viewModel.team[key] = it
            }
        }
    }
}
