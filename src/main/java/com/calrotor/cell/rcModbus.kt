package com.calrotor.cell

/**
 * Modbus RTU frames for the radio modem: requests with their CRC, and the data of an answer.
 */
class rcModbus private constructor() {

    companion object {
        private val instance = rcModbus()

        fun getInstance(): rcModbus = instance
    }

    /**
     * Read request (function 3): address, function, register and register count, big-endian, then
     * the CRC.
     */
    fun getRequest(address: Int, function: Int, register: Short, count: Short): ByteArray =
        fillCRC(byteArrayOf(address.toByte(), function.toByte(), (register.toInt() shr 8).toByte(), register.toByte(),
            (count.toInt() shr 8).toByte(), count.toByte(), 0, 0))

    /** Writes one register (function 6). */
    fun getRequestWrite1byte(address: Int, register: Short, value: Short): ByteArray =
        fillCRC(byteArrayOf(address.toByte(), 6, (register.toInt() shr 8).toByte(), register.toByte(),
            (value.toInt() shr 8).toByte(), value.toByte(), 0, 0))

    /**
     * Writes registers from bytes (function 16). An odd byte count is padded with a zero byte to
     * whole two-byte registers.
     */
    fun getRequestWriteMulBytes(address: Int, register: Short, bytes: ByteArray): ByteArray {
        val count = bytes.size / 2 + bytes.size % 2
        val header = byteArrayOf(address.toByte(), 16, (register.toInt() shr 8).toByte(), register.toByte(),
            (count shr 8).toByte(), count.toByte(), (count * 2).toByte())
        return fillCRC(header + bytes.copyOf(count * 2) + byteArrayOf(0, 0))
    }

    /**
     * Writes the CRC-16 of all bytes but the last two into those two, low byte first.
     */
    fun fillCRC(frame: ByteArray): ByteArray {
        val crc = crc16(frame, frame.size - 2)
        frame[frame.size - 2] = crc.toByte()
        frame[frame.size - 1] = (crc shr 8).toByte()
        return frame
    }

    /**
     * The data of an answer: for a read (function 3) the byte-count bytes after the header, for a
     * write the register and value (or count) it echoes. The frame's length comes from the frame
     * itself, so a whole read buffer may be given. A short frame, an exception answer or a bad CRC
     * gives no data.
     */
    fun getResponse(bytes: ByteArray): ByteArray {
        if (bytes.size < 5) return ByteArray(0)
        val dataStart = if (bytes[1].toInt() == 3) 3 else 2
        val dataLength = when (bytes[1].toInt()) {
            3 -> bytes[2].toInt() and 0xFF
            6, 16 -> 4
            else -> return ByteArray(0)
        }
        val end = dataStart + dataLength
        if (bytes.size < end + 2) return ByteArray(0)
        val crc = crc16(bytes, end)
        if (bytes[end] != crc.toByte() || bytes[end + 1] != (crc shr 8).toByte()) return ByteArray(0)
        return bytes.copyOfRange(dataStart, end)
    }

    private fun crc16(bytes: ByteArray, length: Int): Int {
        var crc = 0xFFFF
        for (i in 0 until length) {
            crc = crc xor (bytes[i].toInt() and 0xFF)
            repeat(8) {
                crc = if (crc and 1 != 0) (crc shr 1) xor 0xA001 else crc shr 1
            }
        }
        return crc
    }
}
