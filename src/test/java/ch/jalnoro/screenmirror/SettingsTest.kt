/*
 * Drives the settings screen from home with a device already paired. Before each test the duration
 * is set to 15 minutes and full screen is turned on. The tests then step the duration, toggle full
 * screen and re-pair, checking both the screen and the stored values.
 */
package ch.jalnoro.screenmirror

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import ch.jalnoro.screenmirror.capture.store.DeviceStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before
    fun pairedWithDefaults() {
        app.deviceStore.saveDevice("device-1", "token-1", DeviceStore.DEFAULT_SERVER_URL)
        // Written before launch, so the app reads these values when it starts.
        runBlocking {
            app.settingsStore.setDurationMin(15)
            app.settingsStore.setAlwaysFullScreen(true)
        }
    }

    private fun openSettings() {
        compose.onNodeWithText(text(R.string.home_settings)).performClick()
        compose.awaitText(text(R.string.settings_title))
    }

    /**
     * Taps - or + by content description and waits for the new minute value.
     */
    private fun step(button: String, expectMin: Int) {
        compose.onNodeWithContentDescription(button).performClick()
        compose.awaitText(text(R.string.settings_duration_value, expectMin))
    }

    @Test
    fun durationStepsByFiveWithinFiveToSixtyAndIsKept() {
        launchApp().use {
            openSettings()
            // 15 goes to 10 and then to 5, where - is disabled.
            step("-", 10)
            step("-", 5)
            compose.onNodeWithContentDescription("-").assertIsNotEnabled()
            // Eleven presses go from 5 to 60, where + is disabled and 60 is stored.
            for (min in 10..60 step 5) step("+", min)
            compose.onNodeWithContentDescription("+").assertIsNotEnabled()
            assertEquals(60, runBlocking { app.settingsStore.durationMin.first() })

            // Back is scrolled into view before the tap. Home's note and a reopened settings
            // screen both show 60.
            compose.onNodeWithText(text(R.string.settings_back)).performScrollTo().performClick()
            compose.awaitText(text(R.string.home_duration_note, 60))
            openSettings()
            compose.awaitText(text(R.string.settings_duration_value, 60))
        }
    }

    @Test
    fun fullScreenSwitchIsKept() {
        launchApp().use {
            openSettings()
            compose.onNode(isToggleable()).performClick()
            // Waits for the stored value to go from the true set before the test to false.
            compose.awaitTrue { runBlocking { !app.settingsStore.alwaysFullScreen.first() } }
            compose.onNode(isToggleable()).assertIsOff()
        }
    }

    @Test
    fun rePairOpensSetup() {
        launchApp().use {
            openSettings()
            compose.onNodeWithText(text(R.string.settings_repair)).performClick()
            compose.awaitText(text(R.string.setup_title))
        }
    }
}
