/*
 * Keeps one placemark on the map for the Android location. Each non-null emission replaces the
 * marker held on the activity with one at the new position. Null emissions leave the old marker in
 * place.
 */
package com.calrotor.cell

import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.location.Location
import com.yandex.mapkit.mapview.MapView
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

class AndroidLocationCollector(private val activity: MainActivity, private val mapView: MapView) : FlowCollector<Location?> {
    override suspend fun emit(value: Location?) {
        value?.let {
            Timber.d("Android location: $it")
            val point = Point(value.position.latitude, value.position.longitude)
            activity.markerAndroid?.let {
                // If removal throws, the exception is ignored and the reference is still cleared
                // before the new marker is added.
                try {
                    mapView.map.mapObjects.remove(it)
                } catch (e: Exception) {
                }
                activity.markerAndroid = null
            }
            activity.markerAndroid = mapView.map.mapObjects.addPlacemark(point, activity.imageProviderAndroid, activity.iconStyle)
        }
    }
}
