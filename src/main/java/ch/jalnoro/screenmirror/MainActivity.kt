/*
 * Turns incoming share deep links into a request to start screen sharing automatically, then shows
 * the Compose navigation UI. A fresh launch and an intent sent to a running instance both go
 * through the same check. That check only sets a flag on CaptureController and starts nothing
 * itself.
 */
package ch.jalnoro.screenmirror

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import ch.jalnoro.screenmirror.nav.AppNavigation
import ch.jalnoro.screenmirror.service.CaptureController

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so the flag is already set before any UI content exists.
        handleDeepLink(intent)
        enableEdgeToEdge()
        setContent { ScreenMirrorTheme { AppNavigation() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Covers links sent to an existing instance, because those do not pass through onCreate.
        handleDeepLink(intent)
    }

    /**
     * Deep-Link: `screenmirror://share` oder `https://mirror.example/share` heisst:
     * Bildschirmfreigabe automatisch starten.
     */
    private fun handleDeepLink(intent: Intent?) {
        val data: Uri = intent?.data ?: return
        val isShare = (data.scheme == "screenmirror" && data.host == "share") ||
            (data.scheme == "https" && data.host == "mirror.example" && data.path == "/share")
        // The flag is never cleared here, so a link that does not match leaves an earlier request
        // in place.
        if (isShare) CaptureController.autoStartRequested = true
    }
}
