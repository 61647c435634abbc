/*
 * Shows home and starts or stops a share. It collects the capture state and two settings flows:
 * idle shows Share with the duration note, while starting or active shows the status and Stop.
 * Share asks, from Android 13 on, for the notification permission and then for screen capture
 * consent. An approved consent is put into CaptureController and CaptureService is started, which
 * reads it. Stop sends the service its stop intent, and a resume consumes the auto-start flag to
 * run Share once.
 */
package ch.jalnoro.screenmirror.ui.home

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import ch.jalnoro.screenmirror.R
import ch.jalnoro.screenmirror.ScreenMirrorApp
import ch.jalnoro.screenmirror.capture.store.SettingsStore
import ch.jalnoro.screenmirror.service.CaptureController
import ch.jalnoro.screenmirror.service.CaptureService
import ch.jalnoro.screenmirror.service.CaptureState
import ch.jalnoro.screenmirror.service.formatRemaining

@Composable
fun HomeScreen(app: ScreenMirrorApp, onOpenSettings: () -> Unit) {
    val context = LocalContext.current
    // Set by CaptureService, so the screen follows the service without keeping state of its own.
    val state by CaptureController.state.collectAsState()
    // The defaults show until DataStore gives its first value. A Share tapped before then uses the
    // default full-screen choice.
    val duration by app.settingsStore.durationMin.collectAsState(initial = SettingsStore.DEFAULT_DURATION_MIN)
    val fullScreen by app.settingsStore.alwaysFullScreen.collectAsState(initial = SettingsStore.DEFAULT_FULL_SCREEN)

    // A cancel or missing data starts nothing, so the state stays idle. The consent is stored
    // before the service starts, because its onStartCommand reads it.
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            // Always RESULT_OK, by the check above.
            CaptureController.consentResultCode = result.resultCode
            CaptureController.consentData = result.data
            ContextCompat.startForegroundService(context, Intent(context, CaptureService::class.java))
        }
    }
    val askConsent = {
        val projections = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // From Android 14 on, the picker can open on the entire screen.
        consent.launch(
            if (fullScreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                projections.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
            } else {
                projections.createScreenCaptureIntent()
            },
        )
    }
    // From Android 13 on, the sharing notification (its countdown and Stop) shows only with this permission.
    val notifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { askConsent() }
    // The permission callback ignores the answer, so consent is asked whether or not notifications
    // were allowed.
    val share = {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            askConsent()
        }
    }
    // A plain startService is enough, because the running service handles the stop action in
    // onStartCommand. The trailing Unit fits the onClick type.
    val stop = { context.startService(CaptureService.stopIntent(context)); Unit }

    // A deep link sets the flag before the first composition (onCreate), or while home is shown
    // (onNewIntent, which a resume follows); either way consent is asked once.
    LifecycleResumeEffect(Unit) {
        // Cleared before share, so a later resume does not ask again.
        if (CaptureController.autoStartRequested) {
            CaptureController.autoStartRequested = false
            share()
        }
        // There is nothing to undo on pause.
        onPauseOrDispose { }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.home_hint), textAlign = TextAlign.Center)
        // Share and Stop have the same size, so the big button stays in place when the state
        // changes.
        val big = Modifier.fillMaxWidth().height(80.dp)
        // Starting and Active share the Stop button, and only the status text differs.
        when (val s = state) {
            CaptureState.Idle -> {
                Button(onClick = share, shape = RoundedCornerShape(20.dp), modifier = big) {
                    Text(stringResource(R.string.home_share), style = MaterialTheme.typography.titleMedium)
                }
                // The minutes from settings, which is the length the next share will get.
                Text(stringResource(R.string.home_duration_note, duration), style = MaterialTheme.typography.bodySmall)
            }
            CaptureState.Starting, is CaptureState.Active -> {
                Text(
                    if (s is CaptureState.Active) {
                        // 754 seconds show as 12:34.
                        stringResource(R.string.home_active, formatRemaining(s.remainingSec))
                    } else {
                        stringResource(R.string.home_starting)
                    },
                    style = MaterialTheme.typography.titleMedium,
                )
                OutlinedButton(onClick = stop, shape = RoundedCornerShape(20.dp), modifier = big) {
                    Text(stringResource(R.string.home_stop), style = MaterialTheme.typography.titleMedium)
                }
            }
        }
        // Shown in every state.
        TextButton(onClick = onOpenSettings) { Text(stringResource(R.string.home_settings)) }
    }
}
