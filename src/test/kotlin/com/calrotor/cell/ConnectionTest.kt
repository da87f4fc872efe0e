/*
 * Robolectric tests that drive the app against the paired Modem through AppHarness. They cover
 * connecting and disconnecting, a refused connection, terminal requests and their logged frames,
 * and the GPS chain from an NMEA sentence to the map and the stored position. They also cover
 * polling, reconnecting after a dropped link and sharing the log, and each test waits on
 * view-model state or toasts with waitFor.
 */
package com.calrotor.cell

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import android.bluetooth.BluetoothAdapter
import java.io.IOException
import java.util.UUID
import modem.Modem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectionTest : AppHarness() {
    /**
     * A GGA fix in which 4807.038,N is 48 + 7.038/60 = 48.1173 and 01131.000,E is 11 + 31/60 =
     * 11.516666, the values the GPS tests assert.
     */
    private val gga = "\$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47"

    @Test
    fun connectShowsDeviceOpsAndDisconnectClosesTheSocket() {
        connect()
        compose.onAllNodesWithText("1.1 (5)").onFirst().assertExists()
        page("ОТКЛЮЧЕНИЕ")
        waitFor { !viewModel.connectedBluetooth.value }
        assertEquals("Подключение разорвано", toast())
        compose.onNodeWithText("Выберите устройство для подключения").assertExists()
    }

    @Test
    fun aFailedConnectionStaysOnTheDeviceList() {
        grant()
        modem = Modem.pair("Modem")
        val socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Modem.ADDRESS)
            .createRfcommSocketToServiceRecord(UUID.randomUUID())
        // The connect exception is set on a socket for the modem's address before the app starts,
        // and the app's own attempt is then expected to fail with the could-not-connect toast.
        shadowOf(socket).setConnectException(IOException("refused"))
        socket.close()
        launch()
        compose.onNodeWithText("MODEM").performClick()
        waitFor { toast() == "Не удалось подключиться к устройству!" }
        compose.onNodeWithText("Выберите устройство для подключения").assertExists()
    }

    @Test
    fun terminalSendsRequestsAndListsTheParsedAnswersNewestFirst() {
        app.sysPrefs.devMode = true
        connect()
        // Register 0x42 holding 0x0102 is expected to read back as version 1.2, and register 0x04
        // holding 5 as net ID 5.
        modem.registers[0x42] = 0x0102
        modem.registers[0x04] = 5
        page("ТЕРМИНАЛ")
        compose.onNodeWithText("VER").performClick()
        waitFor { viewModel.incoming.value.contains("<< Version: 1.2") }
        // Scrolled to first, because the button may lie below the visible part of the terminal.
        compose.onNodeWithText("NET_ID_INDEX").performScrollTo().performClick()
        waitFor { viewModel.incoming.value.contains("<< Net ID: 5") }
        compose.onNodeWithText("<< Version: 1.2").assertExists()
        compose.onNodeWithText("<< Net ID: 5").assertExists()
        // Log lines in the order sent and received. 01 03 00 42 00 01 is address 1, function 3,
        // register 0x0042 and count 1, laid out as rcModbus.getRequest does, followed by the CRC
        // low byte first as fillCRC writes it.
        assertEquals(listOf(">> 01 03 00 42 00 01 24 1e [VERSION]", "<< Version: 1.2",
            ">> 01 03 00 04 00 01 c5 cb [NET_ID]", "<< Net ID: 5"), viewModel.incoming.value)
    }

    @Test
    fun theGpsChainMovesTheCrossAndTheMapAndSavesThePosition() {
        connect()
        modem.gga = gga
        viewModel.getGPS(true)
        waitFor { viewModel.geoPointCross.value != null }
        val position = viewModel.geoPointCross.value!!.position
        assertEquals(48.1173, position.latitude, 1e-4)
        assertEquals(11.516666, position.longitude, 1e-4)
        waitFor { mapView().map.mapObjects.placemarks.any { it.image === activity.imageProviderCross } }
        waitFor { app.sysPrefs.lastLon != 92.88676f }
        // The stored position is a Float, hence the Float tolerance.
        assertEquals(48.1173f, app.sysPrefs.lastLat, 1e-4f)
        assertEquals(11.516666f, app.sysPrefs.lastLon, 1e-4f)
        assertEquals(48.1173, mapView().map.cameraPosition.target.latitude, 1e-4)
    }

    @Test
    fun aNonGgaSentenceOrAGgaWithoutFixShowsItsError() {
        connect()
        modem.gga = "\$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39"
        viewModel.getGPS(true)
        waitFor { toast() == "Ошибка при получении координат, формат координат не соответствует GNGGA" }
        // Fix quality 0 with empty position fields: a GGA sentence without a fix gives its own
        // toast, not the format error.
        modem.gga = "\$GPGGA,123519,,,,,0,00,,,M,,M,,*6B"
        viewModel.getGPS(true)
        waitFor { toast() == "Не удалось получить координаты. Возможно устройство не подключено к спутникам." }
        assertEquals(null, viewModel.geoPointCross.value)
    }

    @Test
    fun theTerminalGpsButtonShowsItsSuccessToast() {
        app.sysPrefs.devMode = true
        connect()
        page("ТЕРМИНАЛ")
        compose.onNodeWithText("GPS").performClick()
        waitFor { toast() == "Отправлен запрос на чтение координат" }
    }

    @Test
    fun thePollAsksForMessagesAndThenThePosition() {
        // No explicit request follows, so the message and the position must both arrive through
        // the app's own polling after connecting.
        app.sysPrefs.requestMessages = true
        app.sysPrefs.requestGps = true
        connect()
        modem.gga = gga
        modem.inbox.add(SMS(2, payLoad = "hi".toByteArray()).getByteArray())
        waitFor { viewModel.messages.value.isNotEmpty() && viewModel.geoPointCross.value != null }
        assertEquals("hi", viewModel.messages.value[0].text)
        assertEquals(48.1173, viewModel.geoPointCross.value!!.position.latitude, 1e-4)
    }

    @Test
    fun aDroppedLinkShowsTheDeviceListAndAReconnectStartsAfresh() {
        connect()
        modem.registers[0x42] = 0x0102
        viewModel.getVersion()
        waitFor { viewModel.incoming.value.contains("<< Version: 1.2") }
        // The next request after the modem stops is expected to end the connection.
        modem.stop()
        viewModel.getSerialNumber()
        waitFor { !viewModel.connectedBluetooth.value }
        compose.onNodeWithText("Выберите устройство для подключения").assertExists()

        modem = Modem.pair("Modem")
        modem.registers[0x42] = 0x0103
        compose.onNodeWithText("MODEM").performClick()
        waitFor { viewModel.connectedBluetooth.value }
        viewModel.getVersion()
        // Only two lines are expected because the log restarts after reconnecting, so index 1
        // holds the new answer, 1.3.
        waitFor { viewModel.incoming.value.size == 2 }
        assertEquals("<< Version: 1.3", viewModel.incoming.value[1])
    }

    @Test
    fun shareLogOffersTheSentAndReceivedFrames() {
        connect()
        modem.registers[0x43] = 0x1234
        viewModel.getSerialNumber()
        waitFor { viewModel.incoming.value.contains("<< Serial number: 12 34") }
        viewModel.shareLog(activity)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("> 01 03 00 43 00 01"))
        // 01 03 02 12 34 is address 1, function 3, byte count 2, then the two data bytes that form
        // 0x1234 from register 0x43.
        assertTrue(text, text.contains("< 01 03 02 12 34"))
    }
}
