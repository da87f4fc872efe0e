package com.calrotor.cell

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import com.yandex.mapkit.mapview.MapView
import java.time.Duration
import modem.Modem
import org.junit.After
import org.junit.Assert.fail
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Starts the app as its host does, with the modem stand-in paired, and waits on what it does. */
@Config(qualifiers = "h800dp")
abstract class AppHarness {
    @get:Rule
    val compose = createEmptyComposeRule()

    val app: UraganApplication get() = ApplicationProvider.getApplicationContext()
    lateinit var activity: MainActivity
    lateinit var modem: Modem
    val viewModel get() = activity.viewModel

    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION)

    private var scenario: ActivityScenario<MainActivity>? = null

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.waitForIdle()
    }

    /** Permissions granted, the modem paired, the app started and connected to it. */
    fun connect() {
        grant()
        modem = Modem.pair("Modem")
        launch()
        compose.onNodeWithText("MODEM").performClick()
        waitFor { viewModel.connectedBluetooth.value }
    }

    /** Lets the modem answer and the app's main-thread delays run until `done` holds. */
    fun waitFor(done: () -> Boolean) {
        repeat(400) {
            compose.waitForIdle()
            if (done()) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        fail("timed out")
    }

    /** Opens the drawer with the top bar's menu button and picks the page button with that text. */
    fun page(button: String) {
        openDrawer()
        compose.onNodeWithText(button).performScrollTo().performClick()
        compose.waitForIdle()
    }

    fun openDrawer() {
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
            and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
            and hasAnySibling(hasText(app.getString(R.string.app_name)))).performClick()
        compose.waitForIdle()
    }

    /** Clears the field that shows `old` and types `new` into the field labelled `label`. */
    fun retype(old: String, label: String, new: String) {
        compose.onNodeWithText(old).performTextClearance()
        if (new.isNotEmpty()) compose.onNodeWithText(label).performTextInput(new)
    }

    fun mapView(): MapView = find(activity.window.decorView)!!

    private fun find(view: View): MapView? = view as? MapView
        ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    @After
    fun stop() {
        scenario?.close()
        if (::modem.isInitialized) modem.stop()
    }
}
