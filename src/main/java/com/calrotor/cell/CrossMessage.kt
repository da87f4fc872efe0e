/*
 * Pairs message text with its direction and a creation time.
 */
package com.calrotor.cell

import java.util.Date

data class CrossMessage(
    val text: String,
    val type: CrossMessageType
) {
    /**
     * Declared in the body, so equals, hashCode and copy ignore it, and a copy gets a new Date.
     */
    val timeStamp: Date = Date()
}
