/*
 * Exchanges a pairing code and device name for device credentials with one blocking HTTP POST on
 * the IO dispatcher. Every outcome comes back as a Result. A non-2xx status becomes a failure
 * carrying the server's error text. Any exception, such as a timeout or a missing field in a 2xx
 * reply, becomes a failure too.
 */
package ch.jalnoro.screenmirror.capture.pairing

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PairingClient(private val serverUrl: String) {

    /** POSTs code+name to /api/pair and returns the issued device credentials. */
    suspend fun pair(code: String, deviceName: String): Result<PairedDevice> = withContext(Dispatchers.IO) {
        try {
            val conn = (URL("$serverUrl/api/pair").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 10_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            val body = JSONObject().put("code", code).put("deviceName", deviceName).toString()
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            val ok = conn.responseCode in 200..299
            // For non-2xx replies errorStream is read instead, and it may be null, so the text
            // falls back to empty.
            val text = (if (ok) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.readText().orEmpty()
            conn.disconnect()

            if (!ok) {
                return@withContext Result.failure(Exception(parseError(text)))
            }
            val json = JSONObject(text)
            Result.success(PairedDevice(json.getString("deviceId"), json.getString("token")))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun parseError(text: String): String {
        var reason = "Pairing failed"
        try {
            // A body that is not JSON, or has no error field, keeps the default text, while
            // {"error":"x"} gives x.
            reason = JSONObject(text).optString("error", "Pairing failed")
        } catch (e: Exception) {
        }
        return reason
    }
}
