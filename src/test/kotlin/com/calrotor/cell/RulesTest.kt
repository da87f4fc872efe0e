/*
 * Checks the lower layers without the UI: the Modbus frames that the shared rcModbus instance
 * builds and parses, the SMS frame layout, the preferences delegate for each type it supports, and
 * how the waypoint DAO replaces a saved row. Storage tests use the Robolectric application's own
 * prefs and database.
 */
package com.calrotor.cell

import androidx.test.core.app.ApplicationProvider
import com.calrotor.cell.db.Waypoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val modbus = rcModbus.getInstance()
    private fun bytes(vararg values: Int) = values.map { it.toByte() }.toByteArray()

    @Test
    fun requestsCarryTheirFieldsAndTheCrcLowByteFirst() {
        // Write-single frame: address 1, function 6, register 0x00C8 as two bytes with the high
        // byte first, value 1, then the two CRC bytes, low byte first.
        assertArrayEquals(bytes(1, 6, 0, 200, 0, 1, 201, 244), modbus.getRequestWrite1byte(1, 0xC8, 1))
        assertArrayEquals(bytes(1, 3, 0, 0x42, 0, 1, 0x24, 0x1E), modbus.getRequest(1, 3, 0x42, 1))
        val write = modbus.getRequestWriteMulBytes(1, 0xCA, bytes(0x41, 0x42, 0x43))
        // Three data bytes give a register count of 2 and a byte count of 4, so one zero pads the
        // data; only the first 11 bytes are compared here, and the next line checks the CRC.
        assertArrayEquals(bytes(1, 16, 0, 0xCA, 0, 2, 4, 0x41, 0x42, 0x43, 0), write.copyOf(11))
        // Zeroing the last two bytes and calling fillCRC must rebuild the same 13-byte frame, so
        // fillCRC writes the CRC into the final two bytes whatever they held.
        assertArrayEquals(write, modbus.fillCRC(write.copyOf().also { it[11] = 0; it[12] = 0 }))
    }

    @Test
    fun aResponseGivesItsDataFromAWholeReadBufferAndNothingOnABadCrc() {
        val buffer = ByteArray(1024)
        // The response (byte count 2, data 1 and 2) sits at the start of a 1024-byte buffer, so
        // getResponse has to find the frame's end from the byte count and not from the buffer's
        // size.
        modbus.fillCRC(bytes(1, 3, 2, 1, 2, 0, 0)).copyInto(buffer)
        assertArrayEquals(bytes(1, 2), modbus.getResponse(buffer))
        // Changing a data byte after the CRC was computed makes the CRC mismatch, and getResponse
        // returns an empty array.
        buffer[4] = 3
        assertEquals(0, modbus.getResponse(buffer).size)
        // A write reply yields the four bytes after the function code: register 0x00C8 and value
        // 1.
        assertArrayEquals(bytes(0, 0xC8, 0, 1), modbus.getResponse(modbus.getRequestWrite1byte(1, 0xC8, 1)))
        // 0x83 is function 3 with its high bit set, an error reply, and it yields no data even
        // with a valid CRC.
        assertEquals(0, modbus.getResponse(modbus.fillCRC(bytes(1, 0x83, 2, 0, 0))).size)
    }

    @Test
    fun anSmsFrameHoldsItsLengthAndCrc() {
        val frame = SMS(5, 0, 1, 9, "hi".toByteArray()).getByteArray()
        assertArrayEquals(bytes(0, 0, 5, 0, 1, 9, 1, 12, 'h'.code, 'i'.code), frame.copyOf(10))
        // The CRC fills bytes 10 and 11 of the 12-byte frame, checked the same way as the Modbus
        // write above.
        assertArrayEquals(frame, modbus.fillCRC(frame.copyOf().also { it[10] = 0; it[11] = 0 }))
    }

    @Test
    fun preferencesKeepEachSupportedTypeAndRefuseOthers() {
        val prefs = ApplicationProvider.getApplicationContext<UraganApplication>().prefs
        // Two Holder instances over the same prefs show that values outlive the object: the second
        // one reads what the first wrote.
        class Holder {
            var flag by PreferencesDelegate(prefs, "flag", false)
            var number by PreferencesDelegate(prefs, "number", 1)
            var fraction by PreferencesDelegate(prefs, "fraction", 1.5f)
            var big by PreferencesDelegate(prefs, "big", 2L)
            var text by PreferencesDelegate(prefs, "text", "a")
            /**
             * Double is not a supported type, so both reading it and writing it throw
             * NotFoundImplementationException.
             */
            var other by PreferencesDelegate(prefs, "other", 1.0)
        }
        val holder = Holder()
        assertEquals("a", holder.text)
        holder.flag = true
        holder.number = 7
        holder.fraction = 2.5f
        holder.big = 3L
        holder.text = "b"
        val again = Holder()
        assertEquals(listOf(true, 7, 2.5f, 3L, "b"), listOf(again.flag, again.number, again.fraction, again.big, again.text))
        assertThrows(PreferencesDelegate.NotFoundImplementationException::class.java) { again.other }
        assertThrows(PreferencesDelegate.NotFoundImplementationException::class.java) { again.other = 2.0 }
    }

    @Test
    fun theDaoSavesAndReplacesByWaypointId() = runBlocking(Dispatchers.IO) {
        // database() may give null, so !! makes the test fail at once if no database was built.
        val dao = ApplicationProvider.getApplicationContext<UraganApplication>().database()!!.storageDao()
        val waypoint = Waypoint().apply { name = "A"; latitude = 1.0 }
        dao.save(waypoint)
        dao.save(Waypoint().apply { name = "B" })
        waypoint.name = "C"
        // Saving the same Waypoint object again after renaming it replaces its row, so two rows
        // remain, not three.
        dao.save(waypoint)
        val all = dao.getAll().sortedBy { it.name }
        assertEquals(listOf("B", "C"), all.map { it.name })
        // Sorting by name puts the renamed "C" at index 1 with its latitude 1.0, and "B" at index
        // 0 with none set.
        assertEquals(1.0, all[1].latitude!!, 0.0)
        assertEquals(null, all[0].latitude)
        assertEquals(waypoint.created, all[1].created)
    }
}
