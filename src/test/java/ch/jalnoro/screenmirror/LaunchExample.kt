package ch.jalnoro.screenmirror

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: Robolectric stands in for the device and launches MainActivity with the manifest's
 * ScreenMirrorApp as the launcher would; the texts on screen are printed.
 * Run: mvn -q test -Dtest=LaunchExample [-Dpair=CODE, to pair with a running relay stub first]
 */
@RunWith(RobolectricTestRunner::class)
class LaunchExample {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        launchApp().use {
            compose.waitForIdle()
            println("On screen: " + compose.screenTexts().joinToString(" | "))
            System.getProperty("pair")?.let { code ->
                compose.onNodeWithText(text(R.string.setup_code_label)).performTextReplacement(code)
                compose.onNodeWithText(text(R.string.setup_pair)).performClick()
                compose.awaitTrue { app.deviceStore.isPaired() || compose.screenTexts().any { "failed" in it } }
                compose.waitForIdle()
                println("After pairing with $code: " + compose.screenTexts().joinToString(" | "))
            }
        }
    }
}
