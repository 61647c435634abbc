/*
 * Pairs this device with a viewer from a typed, pasted or scanned code. pair parses the text on
 * the device, then calls PairingClient against the stored server URL. Success saves the device id,
 * token and that URL and calls onPaired, and failure shows the reason below the fields. busy
 * disables both buttons while a request runs. The typed text and device name survive recreation
 * through rememberSaveable, but error and busy do not.
 */
package ch.jalnoro.screenmirror.ui.setup

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ch.jalnoro.screenmirror.R
import ch.jalnoro.screenmirror.capture.pairing.PairingClient
import ch.jalnoro.screenmirror.capture.pairing.PairingCodec
import ch.jalnoro.screenmirror.capture.store.DeviceStore
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun SetupScreen(store: DeviceStore, onPaired: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Also holds the scanned result, so a failed scan can be paired again with Pair.
    var input by rememberSaveable { mutableStateOf("") }
    // Starts as the device model and is sent trimmed.
    var deviceName by rememberSaveable { mutableStateOf(Build.MODEL) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // The text may be the bare code, a pasted message or the URL of the viewer's QR code.
    fun pair(text: String) {
        val code = PairingCodec.parse(text)
        // When no code is found, an error is shown and no request is made.
        if (code == null) {
            error = context.getString(R.string.setup_error_code)
            return
        }
        // Clears an earlier error before the new attempt.
        error = null
        busy = true
        // Navigation after the network call must happen on the main thread.
        scope.launch(Dispatchers.Main) {
            // Read once and saved with the device, so pairing and later connections use the same
            // server. The coroutine belongs to the composition, so leaving the screen cancels it.
            val serverUrl = store.serverUrl()
            PairingClient(serverUrl).pair(code, deviceName.trim())
                .onSuccess {
                    store.saveDevice(it.deviceId, it.token, serverUrl)
                    onPaired()
                }
                .onFailure { error = context.getString(R.string.setup_error_failed, it.message) }
            // Reset after both success and failure, so the buttons come back when pairing fails.
            busy = false
        }
    }
    // contents is null when the scan is cancelled. Otherwise the code is shown in the field and
    // paired right away.
    val scan = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { input = it; pair(it) }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(stringResource(R.string.setup_title), style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.setup_hint))
        // The text that pair reads when Pair is tapped.
        OutlinedTextField(
            value = input,
            onValueChange = { input = it },
            label = { Text(stringResource(R.string.setup_code_label)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = deviceName,
            onValueChange = { deviceName = it },
            label = { Text(stringResource(R.string.setup_device)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Shows the last error until the next attempt clears it.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(onClick = { pair(input) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.setup_pair))
        }
        // Only QR codes are scanned.
        OutlinedButton(
            onClick = { scan.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE)) },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.setup_scan)) }
    }
}
