// Stand-in for the map kit (com.yandex.mapkit), a renderer with its map servers that is not served
// here: only the members the app calls. It keeps the camera and the placemarks it is given, and its
// location manager hands on to Android's LocationManager.
package com.yandex.mapkit

import android.content.Context
import com.yandex.mapkit.location.LocationManager

object MapKitFactory {
    private var apiKey: String? = null
    private var mapKit: MapKit? = null

    fun setApiKey(apiKey: String) {
        this.apiKey = apiKey
    }

    fun initialize(context: Context) {
        mapKit = MapKit(context.applicationContext)
    }

    fun getInstance(): MapKit = mapKit ?: throw IllegalStateException("MapKitFactory.initialize() was not called")
}

class MapKit internal constructor(private val context: Context) {
    /** The renderer's lifecycle: nothing to resume or pause without one. */
    fun onStart() {}

    fun onStop() {}

    fun createLocationManager(): LocationManager = LocationManager(context)
}

class Animation(val type: Type, val duration: Float) {
    enum class Type { SMOOTH }
}
