/*
 * Robolectric tests of the map, the phone's location and waypoints. Markers are found among the
 * MapView's placemarks by their image or userData, and ExtDialog buttons are reached by caption
 * and index. The phone's fix comes from the shadowed LocationManager, and every marker or camera
 * check is wrapped in waitFor until the expected state appears.
 */
package com.calrotor.cell

import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.widget.TextView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.calrotor.cell.db.Waypoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MapTest : AppHarness() {
    private fun extDialog(button: String, index: Int) {
        // The first clickable node is taken to be the control that opens ExtDialog. The index then
        // picks among buttons with the same caption: 0 for locate and 1 for save, in ExtDialog's
        // row order.
        compose.onAllNodes(hasClickAction())[0].performClick()
        compose.onAllNodesWithText(button)[index].performClick()
        compose.waitForIdle()
    }

    private fun phoneAt(latitude: Double, longitude: Double) {
        // Feeds a GPS-provider fix through Robolectric's LocationManager shadow, stamped with the
        // current wall clock and elapsed-realtime clock so it carries a present time.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    private fun waypoint(name: String, latitude: Double, longitude: Double) = Waypoint().apply {
        this.name = name
        this.latitude = latitude
        this.longitude = longitude
    }

    @Test
    fun thePhonesPositionBecomesTheAndroidMarkerAndTheMapCentre() {
        connect()
        phoneAt(48.137, 11.575)
        extDialog("android", 0)
        waitFor { viewModel.geoPointAndroid.value != null }
        // The toast joins latitude and longitude with a single space.
        assertEquals("Получены координаты 48.137 11.575", toast())
        waitFor { mapView().map.mapObjects.placemarks.any { it.image === activity.imageProviderAndroid } }
        assertEquals(11.575, mapView().map.cameraPosition.target.longitude, 1e-9)
    }

    @Test
    fun withNoPhonePositionTheSearchEnds() {
        connect()
        // With the GPS provider off, the search must end and leave no phone position.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        extDialog("android", 0)
        waitFor { !viewModel.lookingForLocation.value }
        assertNull(viewModel.geoPointAndroid.value)
    }

    @Test
    fun aPhonePositionIsSavedAsAWaypointWithItsMarker() {
        connect()
        extDialog("android", 1)
        // Saving before any phone fix only gives the not-yet-determined toast.
        assertEquals("Координаты еще не определены!", toast())

        phoneAt(48.137, 11.575)
        extDialog("android", 0)
        waitFor { viewModel.geoPointAndroid.value != null }
        extDialog("android", 1)
        // The save dialog comes prefilled with the fix's latitude.
        compose.onNodeWithText("48.137").assertExists()
        compose.onNodeWithText("Название").performTextInput("Дом")
        compose.onNodeWithText("OK").performClick()
        waitFor { viewModel.waypoints.value.any { it.name == "Дом" } }
        waitFor { mapView().map.mapObjects.placemarks.any { (it.userData as? Waypoint)?.name == "Дом" } }
        assertEquals(11.575, viewModel.waypoints.value.single().longitude!!, 1e-9)
    }

    /**
     * Reads a TextView by id from the latest dialog, which is the info window whose tvName, tvLat
     * and tvLon views DialogInfoWindowBinding looks up.
     */
    private fun info(id: Int) = ShadowDialog.getLatestDialog()?.findViewById<TextView>(id)?.text?.toString()

    @Test
    fun tappingAWaypointOrTeammateMarkerOpensItsInfoWindow() {
        connect()
        viewModel.saveWaypoint(waypoint("Дом", 55.1, 92.2))
        // A waypoint with show off must get no marker, which the single lookup below enforces.
        viewModel.saveWaypoint(waypoint("Скрытая", 55.3, 92.4).apply { show = false })
        waitFor { mapView().map.mapObjects.placemarks.any { it.userData is Waypoint } }
        val marker = mapView().map.mapObjects.placemarks.single { it.userData is Waypoint }
        // A tap is simulated by calling each tap listener directly with the marker and its
        // geometry.
        marker.tapListeners.forEach { it.onMapObjectTap(marker, marker.geometry) }
        waitFor { info(R.id.tvName) == "Дом" }
        assertEquals("55.1", info(R.id.tvLat))
        assertEquals("92.2", info(R.id.tvLon))
        assertEquals(55.1, mapView().map.cameraPosition.target.latitude, 1e-9)

        // A team position message must add a TeamLocation marker for CD.
        modem.inbox.add(SMS(3, payLoad = "@CD|54.0|91.0".toByteArray()).getByteArray())
        viewModel.getMessage()
        waitFor { mapView().map.mapObjects.placemarks.any { it.userData is TeamLocation } }
        val mate = mapView().map.mapObjects.placemarks.single { it.userData is TeamLocation }
        mate.tapListeners.forEach { it.onMapObjectTap(mate, mate.geometry) }
        waitFor { info(R.id.tvName) == "CD" }
        assertEquals("54.0", info(R.id.tvLat))

        viewModel.saveWaypoint(waypoint("Река", 55.2, 92.3))
        // Saving another waypoint redraws the map to two waypoint markers, while the teammate
        // marker stays single.
        waitFor { mapView().map.mapObjects.placemarks.count { it.userData is Waypoint } == 2 }
        assertEquals(1, mapView().map.mapObjects.placemarks.count { it.userData is TeamLocation })
    }

    @Test
    fun theCrossAndAndroidMarkersComeBackWithTheMap() {
        connect()
        modem.gga = "\$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47"
        viewModel.getGPS(true)
        phoneAt(48.137, 11.575)
        viewModel.getCurrentLocation()
        waitFor { viewModel.geoPointCross.value != null && viewModel.geoPointAndroid.value != null }
        // Leaving the map for settings and coming back must bring back the cross and android
        // markers, and they must go on following new positions.
        page("НАСТРОЙКИ")
        page("ОНЛАЙН КАРТА")
        modem.gga = "\$GPGGA,123520,4808.000,N,01132.000,E,1,08,0.9,545.4,M,46.9,M,,*4A"
        viewModel.getGPS(true)
        phoneAt(48.2, 11.6)
        viewModel.getCurrentLocation()
        waitFor { viewModel.geoPointCross.value!!.position.latitude > 48.13 && viewModel.geoPointAndroid.value!!.position.latitude > 48.19 }
        compose.waitForIdle()
        val marks = mapView().map.mapObjects.placemarks
        // 4808.000,N is 48 + 8/60 = 48.1333, the cross marker's new latitude.
        assertEquals(48.1333, marks.single { it.image === activity.imageProviderCross }.geometry.latitude, 1e-4)
        assertEquals(48.2, marks.single { it.image === activity.imageProviderAndroid }.geometry.latitude, 1e-9)
    }

    private fun editSavedWaypoint() {
        connect()
        viewModel.saveWaypoint(waypoint("Дом", 55.1, 92.2))
        waitFor { viewModel.waypoints.value.isNotEmpty() }
        page("СОХРАНЕННЫЕ ТОЧКИ")
        // The card text follows PageWaypoints' format of name, newline, then latitude and
        // longitude.
        compose.onNodeWithText("Дом\n55.1, 92.2").performClick()
    }

    @Test
    fun savedWaypointsAreListedAndEditedInTheWaypointDialog() {
        editSavedWaypoint()
        // Clears the field that shows Дом and types the new name into the Название field.
        retype("Дом", "Название", "Лагерь")
        compose.onNodeWithText("OK").performClick()
        waitFor { viewModel.waypoints.value.singleOrNull()?.name == "Лагерь" }
        compose.onNodeWithText("Лагерь\n55.1, 92.2").assertExists()
    }

    @Test
    fun theWaypointDialogRefusesABlankNameAndBadCoordinates() {
        editSavedWaypoint()
        retype("Дом", "Название", "")
        compose.onNodeWithText("OK").performClick()
        assertEquals("Не заполнено наименование точки!", toast())
        compose.onNodeWithText("Название").performTextInput("Лагерь")
        retype("55.1", "Широта", "север")
        compose.onNodeWithText("OK").performClick()
        assertEquals("Некорректно заполнена широта точки!", toast())
        retype("север", "Широта", "55.2")
        // A longitude of 200 lies outside the longitude range, so it must be refused just as the
        // non-number latitude was.
        retype("92.2", "Долгота", "200")
        compose.onNodeWithText("OK").performClick()
        assertEquals("Некорректно заполнена долгота точки!", toast())
        // The dialog stays open after each refusal, as the presence of its title shows.
        compose.onNodeWithText("Параметры точки").assertExists()
        compose.onNodeWithText("Отмена").performClick()
        viewModel.waypoints.value.single().let { assertEquals(listOf("Дом", 55.1, 92.2), listOf(it.name, it.latitude, it.longitude)) }
        // The DAO call blocks, so it runs on Dispatchers.IO, and it confirms that the cancelled
        // edit left the stored row unchanged.
        val saved = runBlocking(Dispatchers.IO) { app.database()!!.storageDao().getAll() }
        assertEquals(listOf("Дом"), saved.map { it.name })
    }
}
