// Stand-in for the radio modem (a device, not rebuilt): a Modbus RTU slave on the Bluetooth socket
// that Robolectric's ShadowBluetoothSocket shares with the app. It answers with what it was given:
// its registers, the GGA sentence it reports and the message frames it delivers, and it keeps the
// message frames the app sends.
package modem

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import com.calrotor.cell.rcModbus
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

class Modem private constructor() {
    /** Holding registers: 0x04 net id, 0x07 pass index, 0x08 frequency index, 0x42 version,
     *  0x43 serial number, 0xC8 function code, 0xC9 data length. */
    val registers = ConcurrentHashMap<Int, Int>()
    /** The sentence that function code 1 puts into the data buffer. */
    @Volatile var gga = ""
    /** Message frames that function code 2 delivers, oldest first. */
    val inbox = ConcurrentLinkedQueue<ByteArray>()
    /** Message frames that function code 3 took from the data buffer. */
    val sent = CopyOnWriteArrayList<ByteArray>()
    private var buffer = ByteArray(0)
    @Volatile private var running = true

    companion object {
        const val ADDRESS = "00:11:22:33:44:55"

        /** Pairs the modem with the phone under that name and lets it answer on a new socket. */
        fun pair(name: String): Modem {
            ShadowBluetoothDevice.reset()
            val adapter = BluetoothAdapter.getDefaultAdapter()
            val device = adapter.getRemoteDevice(ADDRESS)
            shadowOf(device).setName(name)
            shadowOf(adapter).setBondedDevices(setOf(device))
            val modem = Modem()
            val socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
            thread(isDaemon = true, name = "modem") { modem.serve(socket) }
            return modem
        }
    }

    /** Ends the modem's thread, as when it is switched off. */
    fun stop() {
        running = false
    }

    // One long-lived thread reads and writes the pipes; it ends when the app closes the socket.
    private fun serve(socket: BluetoothSocket) {
        val shadow = shadowOf(socket)
        var input = ByteArray(0)
        var seen = false
        while (running) {
            val sink = shadow.outputStreamSink
            if (sink.available() > 0) {
                val chunk = ByteArray(sink.available())
                input += chunk.copyOf(sink.read(chunk))
                while (true) {
                    val length = frameLength(input) ?: break
                    answer(input.copyOf(length))?.let {
                        shadow.inputStreamFeeder.write(it)
                        shadow.inputStreamFeeder.flush()
                    }
                    input = input.copyOfRange(length, input.size)
                }
            } else if (socket.isConnected) {
                seen = true
                Thread.sleep(10)
            } else if (seen) {
                break
            } else {
                Thread.sleep(10)
            }
        }
    }

    private fun frameLength(input: ByteArray): Int? = when {
        input.size < 8 -> null
        input[1].toInt() != 16 -> 8
        else -> (9 + (input[6].toInt() and 0xFF)).takeIf { it <= input.size }
    }

    private fun answer(frame: ByteArray): ByteArray? {
        if (!rcModbus.getInstance().fillCRC(frame.copyOf()).contentEquals(frame)) return null
        val register = word(frame, 2)
        val value = word(frame, 4)
        val read = register until register + value
        return when (frame[1].toInt()) {
            3 -> when {
                register == 0xCA -> data(frame[0], buffer.copyOf(minOf(value * 2, buffer.size)))
                read.all { registers.containsKey(it) } -> data(frame[0], read.flatMap {
                    val v = registers.getValue(it)
                    listOf((v shr 8).toByte(), v.toByte())
                }.toByteArray())
                else -> reply(frame[0], 0x83, byteArrayOf(2))
            }
            6 -> {
                write(register, value)
                reply(frame[0], 6, frame.copyOfRange(2, 6))
            }
            16 -> {
                val data = frame.copyOfRange(7, frame.size - 2)
                if (register == 0xCA) buffer = data
                else for (i in 0 until value) write(register + i, word(data, i * 2))
                reply(frame[0], 16, frame.copyOfRange(2, 6))
            }
            else -> reply(frame[0], 0x80 or frame[1].toInt(), byteArrayOf(1))
        }
    }

    private fun write(register: Int, value: Int) {
        registers[register] = value
        if (register == 0xC8) when (value) {
            1 -> load(gga.toByteArray(Charsets.US_ASCII))
            2 -> load(inbox.poll() ?: ByteArray(0))
            3 -> sent.add(buffer.copyOf(registers[0xC9] ?: 0))
        }
    }

    private fun load(data: ByteArray) {
        buffer = data
        registers[0xC9] = data.size
    }

    private fun word(bytes: ByteArray, at: Int) = (bytes[at].toInt() and 0xFF) * 256 + (bytes[at + 1].toInt() and 0xFF)

    private fun data(address: Byte, data: ByteArray) = reply(address, 3, byteArrayOf(data.size.toByte()) + data)

    private fun reply(address: Byte, function: Int, body: ByteArray): ByteArray =
        rcModbus.getInstance().fillCRC(byteArrayOf(address, function.toByte()) + body + byteArrayOf(0, 0))
}
