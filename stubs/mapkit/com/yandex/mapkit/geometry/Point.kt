// Stand-in for the map kit's geometry (see stubs/mapkit/com/yandex/mapkit/MapKitFactory.kt).
package com.yandex.mapkit.geometry

class Point(val latitude: Double, val longitude: Double) {
    override fun toString() = "Point($latitude, $longitude)"
}
