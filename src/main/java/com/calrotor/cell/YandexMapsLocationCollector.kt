/*
 * Flow collector that moves the MapKit camera to each non-null location it receives with a smooth
 * animation; null values leave the map unchanged.
 */
package com.calrotor.cell

import com.yandex.mapkit.Animation
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.location.Location
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.mapview.MapView
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

private class YandexMapsLocationCollector(
    private val mapView: MapView,
) : FlowCollector<Location?> {
    override suspend fun emit(value: Location?) {
        value?.let {
            mapView.run {
                Timber.d("Location: move camera to $value")
                // Centers on the location's latitude and longitude at Constants.POINT_ZOOM with
                // azimuth and tilt both zero, so the view faces north straight down; the empty
                // callback ignores completion.
                map.move(
                    CameraPosition(
                        Point(value.position.latitude, value.position.longitude),
                        Constants.POINT_ZOOM,
                        0f,
                        0f,
                    ),
                    Animation(Animation.Type.SMOOTH, 1f),
                ) {}
            }
        }
    }
}
