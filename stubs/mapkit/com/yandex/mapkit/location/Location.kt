// Stand-in for the map kit's location API (see stubs/mapkit/com/yandex/mapkit/MapKitFactory.kt):
// the phone's position comes from Android's LocationManager.
package com.yandex.mapkit.location

import android.content.Context
import android.os.SystemClock
import com.yandex.mapkit.geometry.Point

class Location(
    val position: Point,
    val accuracy: Double?,
    val altitude: Double?,
    val altitudeAccuracy: Double?,
    val heading: Double?,
    val speed: Double?,
    val absoluteTimestamp: Long,
    val relativeTimestamp: Long
) {
    override fun toString() = "Location($position)"
}

enum class LocationStatus { NOT_AVAILABLE, AVAILABLE }

interface LocationListener {
    fun onLocationUpdated(location: Location)
    fun onLocationStatusUpdated(locationStatus: LocationStatus)
}

class LocationManager internal constructor(private val context: Context) {
    /** One fix from the GPS provider, or NOT_AVAILABLE when Android has none to give. */
    fun requestSingleUpdate(locationListener: LocationListener) {
        val platform = context.getSystemService(android.location.LocationManager::class.java)!!
        platform.getCurrentLocation(android.location.LocationManager.GPS_PROVIDER, null, context.mainExecutor) { fix ->
            if (fix == null) {
                locationListener.onLocationStatusUpdated(LocationStatus.NOT_AVAILABLE)
            } else {
                // Heading, speed and altitude accuracy are always null in this stub even when
                // Android's fix carries bearing or speed, which the map kit's own location gives
                // when known.
                locationListener.onLocationUpdated(
                    Location(Point(fix.latitude, fix.longitude), fix.accuracy.toDouble(), fix.altitude,
                        null, null, null, fix.time, SystemClock.elapsedRealtime())
                )
            }
        }
    }
}
