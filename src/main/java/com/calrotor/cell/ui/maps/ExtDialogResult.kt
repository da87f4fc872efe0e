/*
 * Five dialog outcomes: CROSS and ANDROID variants of location and save, plus CANCEL.
 */
package com.calrotor.cell.ui.maps

enum class ExtDialogResult {
    LOCATION_CROSS, LOCATION_ANDROID, SAVE_CROSS, SAVE_ANDROID, CANCEL
}
