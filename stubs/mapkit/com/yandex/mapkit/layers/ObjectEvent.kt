// Stand-in for the map kit's layer events (see stubs/mapkit/com/yandex/mapkit/MapKitFactory.kt).
package com.yandex.mapkit.layers

open class ObjectEvent
