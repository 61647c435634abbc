/*
 * Turns an UpdateState into a one-line banner with the actions that state allows. The text is
 * picked first, and for states with nothing to show the function returns before composing
 * anything. Available offers Later and Install, Failed offers Dismiss, and Downloading and
 * Installing show text only. The caller owns the state and what the callbacks do.
 */
package ch.jalnoro.screenmirror.update

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ch.jalnoro.screenmirror.R

/** One row above every screen while an update is on offer, under way or has failed; nothing otherwise. */
@Composable
fun UpdateBanner(state: UpdateState, onDownload: () -> Unit, onDismiss: () -> Unit) {
    // Available and Failed put their version name or message into the text.
    val text = when (state) {
        is UpdateState.Available -> stringResource(R.string.update_available, state.versionName)
        UpdateState.Downloading -> stringResource(R.string.update_downloading)
        UpdateState.Installing -> stringResource(R.string.update_installing)
        is UpdateState.Failed -> stringResource(R.string.update_failed, state.message)
        // An early return from a composable leaves nothing on screen.
        UpdateState.Idle, UpdateState.Checking, UpdateState.UpToDate -> return
    }
    Surface(color = MaterialTheme.colorScheme.primaryContainer, modifier = Modifier.fillMaxWidth()) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // Takes the width that the buttons leave.
            Text(text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            if (state is UpdateState.Available) {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.update_later)) }
                Button(onClick = onDownload) { Text(stringResource(R.string.update_install)) }
            }
            if (state is UpdateState.Failed) {
                // Uses the same callback as Later.
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.update_dismiss)) }
            }
        }
    }
}
