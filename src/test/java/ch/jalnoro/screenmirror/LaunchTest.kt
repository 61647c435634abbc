/*
 * Launches the app twice with Robolectric. With no stored device it opens setup, and after a
 * device is saved with the default server URL, a new launch opens home.
 */
package ch.jalnoro.screenmirror

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import ch.jalnoro.screenmirror.capture.store.DeviceStore
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun opensSetupWhenUnpairedAndHomeOncePaired() {
        launchApp().use { compose.onNodeWithText(text(R.string.setup_title)).assertIsDisplayed() }
        // Stored between the two launches, so only the second one sees a paired device.
        app.deviceStore.saveDevice("device-1", "token-1", DeviceStore.DEFAULT_SERVER_URL)
        launchApp().use { compose.onNodeWithText(text(R.string.home_share)).assertIsDisplayed() }
    }
}
