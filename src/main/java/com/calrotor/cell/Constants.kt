/*
 * Holds app-wide compile-time constants in one object: Short codes written in hex with decimal
 * notes, a message length limit, a delay value and two map zoom levels.
 */
package com.calrotor.cell

object Constants {
    const val NET_ID: Short = 0x04
    const val MB_VERSION: Short = 0x42          // 66
    const val MB_SN: Short = 0x43               // 67
    const val FREQUENCY_INDEX: Short = 0x08     // 8
    const val PASS_INDEX: Short = 0x07          // 7
    const val MB_DATA_LENGTH: Short = 0xc9      // 201
    const val MB_DATA_VALUE: Short = 0xca       // 202
    const val MAX_SMS_LENGTH = 36

    // Timing and delays
    const val COMMAND_DELAY = 200L

    // Default map values
    const val INITIAL_ZOOM = 12f
    const val POINT_ZOOM = 16f
}
