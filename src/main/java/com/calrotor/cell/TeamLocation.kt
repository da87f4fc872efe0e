/*
 * Pairs a teammate's name and map location with an optional placemark, which stays null until
 * assigned.
 */
package com.calrotor.cell

import com.yandex.mapkit.location.Location
import com.yandex.mapkit.map.PlacemarkMapObject

class TeamLocation(val name: String, val location: Location) {
    var marker: PlacemarkMapObject? = null
}
