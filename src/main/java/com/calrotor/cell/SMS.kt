/*
 * Serializes a message into a frame: eight header bytes, the payload and two zero bytes, with the
 * total size stored at index 7, then passed to fillCRC.
 */
package com.calrotor.cell

class SMS(
    val from: Byte,
    val to: Byte = 0x00,
    val networkNumber: Byte = 0x01,
    val packetNumber: Byte = SMSCounter.next(),
    val payLoad: ByteArray
) {

    fun getByteArray(): ByteArray {
        val smsBase = byteArrayOf(to, 0x00, from, 0x00, networkNumber, packetNumber, 0x01, 0x00)
        val result: ByteArray = smsBase + payLoad + byteArrayOf(0x00, 0x00)
        result[7] = result.size.toByte()

        return rcModbus.getInstance().fillCRC(result)
    }
}
