/*
 * Formats at most len leading bytes as space-separated, two-digit lowercase hex pairs.
 */
package com.calrotor.cell.ext

import kotlin.math.min

fun ByteArray.toHex(len: Int): String {
    // toUByte makes a byte of -1 print as ff rather than -1.
    return copyOf(min(size, len)).joinToString(" ") { it.toUByte().toString(16).padStart(2, '0') }
}
