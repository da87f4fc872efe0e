/*
 * Room entity for a named map point; each new instance gets a random UUID string key and its
 * creation time, while the coordinates and icon stay null until set.
 */
package com.calrotor.cell.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date
import java.util.UUID

@Entity
class Waypoint {
    @PrimaryKey
    @JvmField
    var waypointId = UUID.randomUUID().toString()
    @JvmField
    var created: Date = Date()
    @JvmField
    var name = ""
    @JvmField
    var latitude: Double? = null
    @JvmField
    var longitude: Double? = null
    @JvmField
    var show = true
    @JvmField
    var icon: Int? = null
}
