package ch.jalnoro.screenmirror

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider

/** The app as the manifest makes it, started as the launcher starts it. */
val app: ScreenMirrorApp get() = ApplicationProvider.getApplicationContext()

fun launchApp(): ActivityScenario<MainActivity> =
    ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

/** Waits for what the app does on the main looper, which only the test thread runs under Robolectric. */
fun ComposeTestRule.awaitTrue(condition: () -> Boolean) = waitUntil(10_000) { waitForIdle(); condition() }

fun ComposeTestRule.awaitText(text: String) = awaitTrue { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.screenTexts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
