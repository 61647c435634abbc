package ch.jalnoro.screenmirror

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: Robolectric stands in for the device and launches MainActivity with the manifest's
 * ScreenMirrorApp as the launcher would; the texts on screen are printed.
 * Run: mvn -q test -Dtest=LaunchExample
 */
@RunWith(RobolectricTestRunner::class)
class LaunchExample {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        launchApp().use {
            compose.waitForIdle()
            println("On screen: " + compose.screenTexts().joinToString(" | "))
        }
    }
}
