// Stand-in for the map kit's user location layer (see stubs/mapkit/com/yandex/mapkit/MapKitFactory.kt).
package com.yandex.mapkit.user_location

import com.yandex.mapkit.layers.ObjectEvent

class UserLocationView

interface UserLocationObjectListener {
    fun onObjectAdded(userLocationView: UserLocationView)
    fun onObjectRemoved(userLocationView: UserLocationView)
    fun onObjectUpdated(userLocationView: UserLocationView, objectEvent: ObjectEvent)
}
