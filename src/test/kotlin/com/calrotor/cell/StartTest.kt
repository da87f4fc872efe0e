/*
 * Checks the first run: launch() sets up logging, the map kit and the database, and the start
 * screen asks for Bluetooth and location permissions before it lists paired devices. answer()
 * plays Android's permission dialog: it takes the next activity-for-result request, grants its
 * permissions in the shadow application when asked to, and sends back a result with one code per
 * permission. A Modem is paired before launch whenever a device must appear in the list.
 */
package com.calrotor.cell

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.yandex.mapkit.MapKitFactory
import modem.Modem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class StartTest : AppHarness() {
    /**
     * Extra that carries the permission names in the request; answer() reads it and puts it back
     * into the result.
     */
    private val names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"

    @Test
    fun startPlantsTimberInitialisesMapAndDatabaseAndAsksForPermissions() {
        launch()
        assertTrue(Timber.treeCount > 0)
        assertNotNull(MapKitFactory.getInstance())
        assertNotNull(app.database()?.storageDao())
        compose.onNodeWithText("Требуется разрешение на геолокацию").assertExists()
        compose.onNodeWithText("Требуется разрешение на получение списка доступных Bluetooth устройств").assertExists()
    }

    private fun answer(granted: Boolean): List<String> {
        // Needs a pending request from a permission button; if none was started, the next line
        // fails.
        val request = shadowOf(activity).nextStartedActivityForResult
        val permissions = request.intent.getStringArrayExtra(names)!!
        // Granting in the shadow application as well means a later permission check by the app
        // finds the permissions granted, not only the result intent.
        if (granted) shadowOf(app).grantPermissions(*permissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(names, permissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(permissions.size) { result }))
        compose.waitForIdle()
        return permissions.toList()
    }

    @Test
    fun permissionButtonsRequestThemAndADenialShowsTheError() {
        modem = Modem.pair("Modem")
        launch()
        // With both cards shown, the first РАЗРЕШИТЬ button is the Bluetooth one, as the names
        // returned by answer() confirm.
        compose.onAllNodesWithText("РАЗРЕШИТЬ")[0].performClick()
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), answer(false))
        assertEquals("Требуется разрешение на получение списка доступных Bluetooth устройств!", toast())

        compose.onAllNodesWithText("РАЗРЕШИТЬ")[0].performClick()
        answer(true)
        compose.onNodeWithText("Требуется разрешение на получение списка доступных Bluetooth устройств").assertDoesNotExist()
        // Once the Bluetooth card is gone only one РАЗРЕШИТЬ remains, so the single-node lookup
        // works here.
        compose.onNodeWithText("РАЗРЕШИТЬ").performClick()
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), answer(true))
        compose.onNodeWithText("Выберите устройство для подключения").assertExists()
        // The device was paired as "Modem" and is listed upper-cased.
        compose.onNodeWithText("MODEM").assertExists()
    }

    @Test
    fun deviceListShowsPairedDevicesAndTheHintCardRefreshesIt() {
        // Permissions are granted before launch, so the device list is shown at once.
        grant()
        modem = Modem.pair("Modem")
        launch()
        compose.onNodeWithText("Выберите устройство для подключения").assertExists()
        compose.onNodeWithText("MODEM").assertExists()

        val adapter = BluetoothAdapter.getDefaultAdapter()
        val other = adapter.getRemoteDevice("00:11:22:33:44:66")
        shadowOf(other).setName("Other")
        // A second bonded device is added next to the modem; it only appears once the hint card is
        // tapped.
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice(Modem.ADDRESS), other))
        compose.onNodeWithText("Если нужного устройства", substring = true).performClick()
        compose.onNodeWithText("OTHER").assertExists()
    }
}
