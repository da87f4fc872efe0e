/*
 * Exposes the app's settings as typed properties. Each one is stored through PreferencesDelegate
 * under a SharedPreferences key equal to its name. A read returns the stored value or the listed
 * default, and an assignment writes it asynchronously.
 */
package com.calrotor.cell

import android.content.SharedPreferences

class SysPrefs(private val preferences: SharedPreferences) {
    var device: String by PreferencesDelegate(preferences, "device", "")
    var devMode: Boolean by PreferencesDelegate(preferences, "devMode", false)
    var lastLat: Float by PreferencesDelegate(preferences, "lastLat", 55.99191f)
    var lastLon: Float by PreferencesDelegate(preferences, "lastLon", 92.88676f)
    var userId: Int by PreferencesDelegate(preferences, "userId", 0)
    var userInitials: String by PreferencesDelegate(preferences, "userInitials", "")
    var requestGps: Boolean by PreferencesDelegate(preferences, "requestGps", false)
    var broadcastGps: Boolean by PreferencesDelegate(preferences, "broadcastGps", false)
    var requestMessages: Boolean by PreferencesDelegate(preferences, "requestMessages", false)
}
