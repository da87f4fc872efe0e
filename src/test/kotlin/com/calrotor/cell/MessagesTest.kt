/*
 * Tests of messaging through the paired Modem: typed text sent out, incoming messages listed, team
 * positions turned into map markers, malformed positions kept as plain messages, and a device fix
 * broadcast with the user's initials.
 */
package com.calrotor.cell

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagesTest : AppHarness() {
    /**
     * Drops the first eight bytes and the last two of a sent frame and decodes the rest as UTF-8,
     * which is the message text.
     */
    private fun payload(frame: ByteArray) = String(frame.copyOfRange(8, frame.size - 2), Charsets.UTF_8)

    @Test
    fun typedTextIsSentThroughTheModemAndShownAsOutgoing() {
        app.sysPrefs.userId = 7
        connect()
        page("СООБЩЕНИЯ")
        compose.onNodeWithText("Нет сообщений").assertExists()
        compose.onNodeWithText("Сообщение").performTextInput("Привет")
        compose.onNodeWithText("Отправить").performClick()
        waitFor { modem.sent.isNotEmpty() }
        assertEquals("Привет", payload(modem.sent[0]))
        // Byte 2 of the sent frame carries the userId set above.
        assertEquals(7.toByte(), modem.sent[0][2])
        compose.onNodeWithText("Привет").assertExists()
    }

    @Test
    fun anIncomingMessageBecomesACardAndATeamPositionAMarker() {
        connect()
        // Team positions arrive as messages of the form @initials|latitude|longitude.
        modem.inbox.add(SMS(3, payLoad = "@AB|55.5|92.5".toByteArray()).getByteArray())
        viewModel.getMessage()
        waitFor { viewModel.team["AB"] != null }
        waitFor { mapView().map.mapObjects.placemarks.any { it.userData === viewModel.team["AB"] } }
        modem.inbox.add(SMS(3, payLoad = "@AB|56.0|93.0".toByteArray()).getByteArray())
        viewModel.getMessage()
        // A second position for the same initials moves the existing entry and its single marker
        // rather than adding another.
        waitFor { viewModel.team["AB"]!!.location.position.latitude == 56.0 }
        waitFor { mapView().map.mapObjects.placemarks.single { it.image === activity.imageProviderTeam }.geometry.latitude == 56.0 }

        page("СООБЩЕНИЯ")
        // Position messages are still listed as text.
        compose.onNodeWithText("@AB|55.5|92.5").assertExists()
        compose.onNodeWithText("@AB|56.0|93.0").assertExists()
        modem.inbox.add(SMS(3, payLoad = "Ответ".toByteArray()).getByteArray())
        viewModel.getMessage()
        waitFor { viewModel.messages.value.size == 3 }
        compose.onNodeWithText("Ответ").assertExists()
    }

    @Test
    fun aMalformedTeamPositionIsOnlyAMessage() {
        connect()
        // The first message has a non-number latitude and the second lacks a longitude; each
        // getMessage call is expected to take one queued message.
        modem.inbox.add(SMS(3, payLoad = "@AB|north|92.5".toByteArray()).getByteArray())
        modem.inbox.add(SMS(3, payLoad = "@CD|55.5".toByteArray()).getByteArray())
        viewModel.getMessage()
        waitFor { viewModel.messages.value.size == 1 }
        viewModel.getMessage()
        waitFor { viewModel.messages.value.size == 2 }
        assertEquals(listOf("@AB|north|92.5", "@CD|55.5"), viewModel.messages.value.map { it.text })
        assertNull(viewModel.team["AB"])
        assertNull(viewModel.team["CD"])
    }

    @Test
    fun aDeviceFixIsBroadcastWithTheInitials() {
        app.sysPrefs.broadcastGps = true
        app.sysPrefs.userInitials = "AB"
        connect()
        modem.gga = "\$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47"
        viewModel.getGPS(true)
        waitFor { modem.sent.isNotEmpty() }
        val position = viewModel.geoPointCross.value!!.position
        // The broadcast uses the same @initials|latitude|longitude form as incoming team
        // positions, with the cross position written as Kotlin prints the Doubles.
        assertEquals("@AB|${position.latitude}|${position.longitude}", payload(modem.sent[0]))
    }
}
