// Stand-in for the map kit's map and map objects (see stubs/mapkit/com/yandex/mapkit/MapKitFactory.kt):
// it draws nothing, and keeps the camera and the placemarks it is given.
package com.yandex.mapkit.map

import android.graphics.PointF
import com.yandex.mapkit.Animation
import com.yandex.mapkit.geometry.Point
import com.yandex.runtime.image.ImageProvider

class CameraPosition(val target: Point, val zoom: Float, val azimuth: Float, val tilt: Float)

class Map internal constructor() {
    var cameraPosition = CameraPosition(Point(0.0, 0.0), 0f, 0f, 0f)
        private set
    val mapObjects = MapObjectCollection()

    fun move(cameraPosition: CameraPosition, animation: Animation, cameraCallback: CameraCallback?) {
        // The animation is ignored and the camera jumps at once, with the callback told true
        // before move returns; the map kit animates the move and reports when it ends.
        this.cameraPosition = cameraPosition
        cameraCallback?.onMoveFinished(true)
    }

    fun interface CameraCallback {
        fun onMoveFinished(completed: Boolean)
    }
}

open class MapObject {
    var userData: Any? = null
}

fun interface MapObjectTapListener {
    fun onMapObjectTap(mapObject: MapObject, point: Point): Boolean
}

class PlacemarkMapObject internal constructor(var geometry: Point, val image: ImageProvider) : MapObject() {
    /** The listeners a tap on this placemark reaches. */
    val tapListeners = mutableListOf<MapObjectTapListener>()

    fun addTapListener(tapListener: MapObjectTapListener) {
        tapListeners.add(tapListener)
    }
}

class MapObjectCollection internal constructor() {
    /** The placemarks the map shows. */
    val placemarks = mutableListOf<PlacemarkMapObject>()

    /**
     * The icon style is dropped here, unlike the map kit, which applies it to the placemark it
     * adds.
     */
    fun addPlacemark(point: Point, image: ImageProvider, style: IconStyle): PlacemarkMapObject =
        PlacemarkMapObject(point, image).also { placemarks.add(it) }

    fun remove(mapObject: MapObject) {
        placemarks.remove(mapObject)
    }

    fun clear() {
        placemarks.clear()
    }
}

class IconStyle {
    private var flat = false
    private var scale = 1f
    private var anchor = PointF(0.5f, 0.5f)

    fun setFlat(flat: Boolean) = apply { this.flat = flat }
    fun setScale(scale: Float) = apply { this.scale = scale }
    fun setAnchor(anchor: PointF) = apply { this.anchor = anchor }
}
