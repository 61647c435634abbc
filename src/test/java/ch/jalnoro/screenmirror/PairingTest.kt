/*
 * Pairs through the setup screen against the relay stub and checks the stub's log. It pairs by
 * typed text, by a scanned QR URL, and with two kinds of failure.
 */
package ch.jalnoro.screenmirror

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    /**
     * Passed to the stub as CODES. The tests treat 246810 as a code that the stub accepts.
     */
    @get:Rule val relay = RelayStub("CODES" to "246810")
    @get:Rule val compose = createEmptyComposeRule()

    private fun pair(input: String) {
        compose.onNodeWithText(text(R.string.setup_code_label)).performTextReplacement(input)
        compose.onNodeWithText(text(R.string.setup_pair)).performClick()
    }

    @Test
    fun pairsByCodeAndOpensHome() {
        launchApp().use {
            compose.onNodeWithText(text(R.string.setup_device)).performTextReplacement("Test tablet")
            // The code is found inside a message. The stub's log line holds it with the stored
            // device id and the typed name.
            pair("Your code: 246810")
            compose.awaitText(text(R.string.home_share))
        }
        assertTrue(app.deviceStore.isPaired())
        assertTrue(Regex("paired: 246810 ${app.deviceStore.deviceId()} Test tablet").containsMatchIn(relay.log()))
    }

    @Test
    fun pairsFromScannedUrl() {
        launchApp().use { scenario ->
            compose.onNodeWithText(text(R.string.setup_scan)).performClick()
            scenario.onActivity {
                // The scanner activity that the tap started. Its result goes back through
                // Robolectric as if a QR code held the pairing URL.
                val scanner = shadowOf(it).nextStartedActivityForResult
                assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scanner.intent.component?.className)
                val scanned = Intent().putExtra(Intents.Scan.RESULT, "https://mirror.example/pair?code=246810")
                shadowOf(it).receiveResult(scanner.intent, Activity.RESULT_OK, scanned)
            }
            compose.awaitText(text(R.string.home_share))
        }
        assertTrue(app.deviceStore.isPaired())
    }

    @Test
    fun showsWhyPairingFails() {
        launchApp().use {
            // Rejected on the device: the error text appears, no request is made, and the stub
            // logs no pairing.
            pair("no code in here 12345")
            compose.awaitText(text(R.string.setup_error_code))
            assertFalse("pair" in relay.log())

            // Parses on the device but is refused by the stub, whose message appears in the failed
            // text.
            pair("135790")
            compose.awaitText(text(R.string.setup_error_failed, "Unknown or expired pairing code"))
            assertTrue("pair refused: 135790" in relay.log())
        }
        // Neither attempt stored a device.
        assertFalse(app.deviceStore.isPaired())
    }
}
