/*
 * Marks a message as incoming or outgoing with one of two constants.
 */
package com.calrotor.cell

enum class CrossMessageType {
    INCOMING,
    OUTGOING
}
