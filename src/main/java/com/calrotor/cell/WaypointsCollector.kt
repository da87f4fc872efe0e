/*
 * Rebuilds the whole map from the waypoint list. It clears every object and places a tappable
 * marker for each shown waypoint that has coordinates. It then restores the Android and cross
 * markers from the view model's current locations and redraws teammates through the team
 * collector.
 */
package com.calrotor.cell

import com.calrotor.cell.db.Waypoint
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.mapview.MapView
import kotlinx.coroutines.flow.FlowCollector

class WaypointsCollector(private val mapView: MapView, private val activity: MainActivity) : FlowCollector<List<Waypoint>> {
    override suspend fun emit(value: List<Waypoint>) {
        // Clearing removes every map object, including the Android, cross and teammates' markers,
        // which is why they are re-added below.
        mapView.map.mapObjects.clear()
        value.forEach {
            val latitude = it.latitude
            val longitude = it.longitude
            // Waypoints that are hidden, or that lack either coordinate, get no marker.
            if (it.show && latitude != null && longitude != null) {
                val point = Point(latitude, longitude)
                val placemark = mapView.map.mapObjects.addPlacemark(point, activity.imageProviderWaypoint, activity.iconStyle)
                placemark.userData = it
                placemark.addTapListener(activity)
            }
        }
        activity.viewModel.geoPointAndroid.value?.let { location ->
            val point = Point(location.position.latitude, location.position.longitude)
            activity.markerAndroid = mapView.map.mapObjects.addPlacemark(point, activity.imageProviderAndroid, activity.iconStyle)
        }
        activity.viewModel.geoPointCross.value?.let { location ->
            val point = Point(location.position.latitude, location.position.longitude)
            activity.markerCross = mapView.map.mapObjects.addPlacemark(point,  activity.imageProviderCross, activity.iconStyle)
        }
        // Calling the team collector directly with the current refresh value redraws teammates
        // without waiting for the next refresh emission.
        TeamLocationsCollector(activity, mapView).emit(activity.viewModel.refreshTeam.value)
    }
}
