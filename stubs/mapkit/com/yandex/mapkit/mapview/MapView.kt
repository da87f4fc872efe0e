// Stand-in for the map kit's MapView (see stubs/mapkit/com/yandex/mapkit/MapKitFactory.kt): a plain
// Android View that renders no map and holds the map's camera and objects.
package com.yandex.mapkit.mapview

import android.content.Context
import android.view.View
import com.yandex.mapkit.map.Map

class MapView(context: Context) : View(context) {
    val map = Map()
}
