package com.calrotor.cell.ui.waypoints

import com.calrotor.cell.db.Waypoint

/**
 * What WaypointDialog hands back: the waypoint, and whether OK was pressed with valid fields.
 */
class WaypointDialogResult(val waypoint: Waypoint, val confirmSave: Boolean)
