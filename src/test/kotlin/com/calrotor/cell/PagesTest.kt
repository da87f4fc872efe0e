/*
 * Drives the app's Compose screens through the harness it extends: each test begins with connect()
 * or launch() from AppHarness, then changes pages from the drawer, taps the version into developer
 * mode, fills and saves settings, or calls the app's dialog and toast helpers. Results are read
 * from the view model's page, the app's preferences, the latest Robolectric dialog and toast().
 * The final test swaps the activity's content for the shared top-bar and input components alone
 * and records which callbacks they fire.
 */
package com.calrotor.cell

import android.content.DialogInterface
import android.widget.TextView
import androidx.activity.compose.setContent
import androidx.appcompat.app.AlertDialog
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.calrotor.cell.ui.theme.UraganCellTheme
import com.calrotor.cell.ui.theme.components.InputTextClearable
import com.calrotor.cell.ui.theme.components.TopBar
import com.calrotor.cell.ui.theme.components.TopBarExt
import com.calrotor.cell.ui.theme.components.TopBarMenu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PagesTest : AppHarness() {

    @Test
    fun theDrawerOpensEachPageAndMarksIt() {
        connect()
        // The count of two is exact, so one more or one fewer node with the title text on the
        // connected screen fails the test.
        compose.onAllNodesWithText("Uragan Cell").assertCountEquals(2)
        page("СООБЩЕНИЯ")
        assertEquals(AppPage.MESSAGES, viewModel.appPage.value)
        compose.onNodeWithText("Нет сообщений").assertExists()
        page("НАСТРОЙКИ")
        compose.onNodeWithText("Автоматически отправлять координаты").assertExists()
        page("ОНЛАЙН КАРТА")
        assertEquals(AppPage.ONLINE_MAP, viewModel.appPage.value)
        // Without developer mode the drawer has no terminal entry; the next test turns the mode on
        // and then finds it.
        compose.onNodeWithText("ТЕРМИНАЛ").assertDoesNotExist()
    }

    @Test
    fun fiveTapsOnTheVersionMakeADeveloper() {
        connect()
        openDrawer()
        // Matching both the text and a click action picks the tappable version node and not a
        // plain label with the same text.
        val version = compose.onNode(hasText("1.1 (5)") and hasClickAction())
        // Five taps are enough to grant developer mode here, which the toast, the devMode
        // preference and the new terminal entry all confirm.
        repeat(5) { version.performClick() }
        assertEquals("Вы стали разработчиком", toast())
        assertTrue(app.prefs.getBoolean("devMode", false))
        compose.onNodeWithText("ТЕРМИНАЛ").assertExists()
        // A further tap once in developer mode gives a different toast and does not grant the mode
        // again.
        version.performClick()
        assertEquals("Вы уже разработчик", toast())
    }

    @Test
    fun settingsAreCheckedAndSaved() {
        connect()
        page("НАСТРОЙКИ")
        // 300 lies outside the field's 1-255 range, so the save must be refused and userId keep
        // its 0.
        retype("0", "Адрес устройства (1-255)", "300")
        compose.onNodeWithText("Инициалы пользователя (2 символа)").performTextInput("ab")
        compose.onNodeWithText("СОХРАНИТЬ").performClick()
        assertEquals("Некорректный адрес устройства!", toast())
        assertEquals(0, app.sysPrefs.userId)

        retype("300", "Адрес устройства (1-255)", "12")
        // The field shows "AB" after "ab" was typed, so the input is upper-cased; a single letter
        // then breaks the two-character rule.
        retype("AB", "Инициалы пользователя (2 символа)", "a")
        compose.onNodeWithText("СОХРАНИТЬ").performClick()
        assertEquals("Некорректные инициалы пользователя!", toast())
        // The valid address 12 in the same form does not let the one-letter initials be saved.
        assertEquals("", app.sysPrefs.userInitials)

        // Typing "b" after the lone "A" makes the initials two letters again, saved as "AB".
        compose.onNodeWithText("A").performTextInput("b")
        compose.onNodeWithText("Автоматически отправлять координаты").assertExists()
        // The test relies on the toggles' order: after clicking the second one, broadcastGps is
        // expected on and requestGps off.
        compose.onAllNodes(androidx.compose.ui.test.isToggleable())[1].performClick()
        compose.onNodeWithText("СОХРАНИТЬ").performClick()
        assertEquals("Настройки сохранены", toast())
        assertEquals(12, app.sysPrefs.userId)
        assertEquals("AB", app.sysPrefs.userInitials)
        assertTrue(app.sysPrefs.broadcastGps)
        assertFalse(app.sysPrefs.requestGps)
    }

    @Test
    fun theOfflineMapIsNotImplemented() {
        connect()
        // Sets the page through the view model directly, since the drawer is not used to reach
        // this page.
        viewModel.setAppPage(AppPage.OFFLINE_MAP)
        compose.onNodeWithText("Раздел еще не реализован").assertExists()
    }

    @Test
    fun theAppsDialogsAndToastsShowOnAnActivity() {
        launch()
        // The title passed in is blank, yet the dialog's title reads "Ошибка" while the message is
        // shown as given.
        app.showModalError(activity, " ", "Сбой", null)
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Ошибка", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals("Сбой", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        app.showModalInfo(activity, "Инфо", "Текст", null)
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Инфо", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)

        var answer = ""
        // getQB gives back something the test must show() itself before ShadowDialog can find the
        // dialog.
        app.getQB(activity, "Вопрос", "Да?", { _, _ -> answer = "yes" }, { _, _ -> answer = "no" }).show()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Only the two listeners were passed, so the "Нет" label on the negative button comes from
        // getQB itself.
        assertEquals("Нет", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for idle so that the positive listener has run before answer is read.
        compose.waitForIdle()
        assertEquals("yes", answer)

        // noNetwork takes only the activity and supplies its own text.
        app.noNetwork(activity)
        assertEquals("Проверьте соединение!", toast())
        app.showInfo(activity, "i")
        assertEquals("i", toast())
        app.showSuccess(activity, "s")
        assertEquals("s", toast())
    }

    @Test
    fun sharedComponentsDrawWithTheAppsTheme() {
        launch()
        val clicks = mutableListOf<String>()
        // Replaces the whole screen with the components under the app's theme, so no other node
        // can match the tags below.
        activity.setContent {
            UraganCellTheme {
                Column {
                TopBar("Верх") { clicks += "back" }
                TopBarMenu("Меню") { clicks += "menu" }
                TopBarExt("Доп", Icons.Filled.Save, { clicks += "ext back" }) { clicks += "button" }
                InputTextClearable("Поле", "текст", true, androidx.compose.ui.Modifier, { clicks += "clear" }) {}
                }
            }
        }
        compose.onNodeWithText("Верх").assertExists()
        compose.onNodeWithTag("appbar_menu").performClick()
        compose.onNodeWithTag("appbar_button").performClick()
        compose.onNodeWithText("текст").assertExists()
        // Only the menu and the extra button were clicked, so the back and clear callbacks must
        // stay out of the list, and the order of the two entries matters.
        assertEquals(listOf("menu", "button"), clicks)
    }
}
