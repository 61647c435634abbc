/*
 * Shows the settings screen: the session duration and the always-full-screen flag are read from
 * app.settingsStore as flows, and each button or switch writes a new value back in a coroutine.
 * The values on screen come only from those flows, so a change appears once the store emits it
 * again, not when the control is touched. Re-pairing and going back are left to the caller's
 * callbacks. Checking for updates and the version label both go through app.updater.
 */
package ch.jalnoro.screenmirror.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ch.jalnoro.screenmirror.R
import ch.jalnoro.screenmirror.ScreenMirrorApp
import ch.jalnoro.screenmirror.capture.store.SettingsStore
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(
    app: ScreenMirrorApp,
    onBack: () -> Unit,
    onRePair: () -> Unit,
) {
    // The store setters are called inside scope.launch because they are suspend calls; this scope
    // is tied to the composition and is cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()
    // The SettingsStore defaults are shown until each flow emits its first value, so the screen
    // never waits on the store before drawing.
    val duration by app.settingsStore.durationMin.collectAsState(initial = SettingsStore.DEFAULT_DURATION_MIN)
    val alwaysFullScreen by app.settingsStore.alwaysFullScreen.collectAsState(initial = SettingsStore.DEFAULT_FULL_SCREEN)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.settings_title),
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.padding(bottom = 28.dp),
        )

        // --- Stepper-Sektion ---
        Text(
            text = stringResource(R.string.settings_duration_title),
            style = MaterialTheme.typography.titleMedium,
        )
        // Gives the 16 dp bottom gap that separates the description from the stepper row below.
        Text(
            text = stringResource(R.string.settings_duration_desc),
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
        )

        // Builds a stepper: minus button, value, plus button, with 16 dp between each.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // SettingsStore.steppedDuration works out the next value from the duration currently
            // collected, and false picks the downward step; the screen does no arithmetic of its
            // own.
            FilledTonalIconButton(
                onClick = {
                    scope.launch {
                        app.settingsStore.setDurationMin(
                            SettingsStore.steppedDuration(duration, false),
                        )
                    }
                },
                enabled = duration > SettingsStore.MIN_DURATION_MIN,
                modifier = Modifier.size(72.dp),
            ) {
                // The icon is 32 dp inside a 72 dp button, and its accessibility label is the
                // plain symbol.
                Icon(
                    imageVector = Icons.Filled.Remove,
                    contentDescription = "-",
                    modifier = Modifier.size(32.dp),
                )
            }

            // weight(1f) gives the value text all the width left between the two fixed 72 dp
            // buttons, so the number stays centred between them. The duration is filled into the
            // settings_duration_value string.
            Text(
                text = stringResource(R.string.settings_duration_value, duration),
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f),
            )

            // This mirrors the minus button: true asks steppedDuration for the upward step.
            FilledTonalIconButton(
                onClick = {
                    scope.launch {
                        app.settingsStore.setDurationMin(
                            SettingsStore.steppedDuration(duration, true),
                        )
                    }
                },
                enabled = duration < SettingsStore.MAX_DURATION_MIN,
                modifier = Modifier.size(72.dp),
            ) {
                Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = "+",
                    modifier = Modifier.size(32.dp),
                )
            }
        }

        // Adds fixed space between the stepper and the full-screen toggle.
        Spacer(Modifier.height(36.dp))

        // --- Vollbild-Toggle ---
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The weighted text column takes all spare width, which pushes the switch to the row's
            // end.
            Column(Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.settings_fullscreen_title),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = stringResource(R.string.settings_fullscreen_desc),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            // The switch only shows the stored value. A flip calls setAlwaysFullScreen, and the
            // switch moves once the alwaysFullScreen flow sends the new value.
            Switch(
                checked = alwaysFullScreen,
                onCheckedChange = { v ->
                    scope.launch { app.settingsStore.setAlwaysFullScreen(v) }
                },
                colors = SwitchDefaults.colors(),
                modifier = Modifier.padding(start = 16.dp),
            )
        }

        // --- Nochmal koppeln ---
        OutlinedButton(
            onClick = onRePair,
            shape = RoundedCornerShape(20.dp),
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp)
                .padding(top = 40.dp),
        ) { Text(stringResource(R.string.settings_repair), style = MaterialTheme.typography.titleMedium) }

        // --- Nach Updates suchen ---
        Button(
            onClick = { app.updater.checkAndAutoInstall() },
            shape = RoundedCornerShape(20.dp),
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp)
                .padding(top = 16.dp),
        ) { Text(stringResource(R.string.settings_update), style = MaterialTheme.typography.titleMedium) }

        // The label shows the version reported by installedVersionName, dimmed to 60% alpha of the
        // onBackground colour and centred across the full width.
        Text(
            text = stringResource(R.string.settings_version, app.updater.installedVersionName()),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp),
        )

        // Going back is left to the caller's onBack, and this screen does no clean-up of its own
        // first.
        TextButton(
            onClick = onBack,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp),
        ) { Text(stringResource(R.string.settings_back)) }
    }
}
