/*
 * Hands out packet numbers as bytes, skipping zero when the count wraps, giving 255 distinct
 * values; after reset the next number is 1.
 */
package com.calrotor.cell

import timber.log.Timber

object SMSCounter {
    private var count: Byte = 0x00

    fun next(): Byte {
        count++
        if (count == 0x00.toByte()) {
            count = 0x01.toByte()
            Timber.d("Message counter overflow")
        }
        return count
    }

    fun reset() {
        count = 0x00.toByte()
    }
}
