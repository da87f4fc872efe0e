/*
 * Names the app's six pages as enum constants that code can switch on.
 */
package com.calrotor.cell

enum class AppPage {
    TERMINAL, ONLINE_MAP, OFFLINE_MAP, MESSAGES, WAYPOINTS, SETTINGS
}
