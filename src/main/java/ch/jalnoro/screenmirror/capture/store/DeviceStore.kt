/*
 * Writes the device id, token and server URL together in one edit, then reads each value back on
 * demand. The server URL falls back to a built-in default when none is stored.
 */
package ch.jalnoro.screenmirror.capture.store

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Persists this device's pairing (device id, server URL + device token) in encrypted prefs.
 */
class DeviceStore(context: Context) {

    /**
     * Key names are encrypted deterministically with AES256-SIV so lookups by name still work.
     * Values use AES256-GCM.
     */
    private val prefs = EncryptedSharedPreferences.create(
        context,
        FILE,
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun saveDevice(id: String, token: String, serverUrl: String) {
        prefs.edit()
            .putString(KEY_ID, id)
            .putString(KEY_TOKEN, token)
            .putString(KEY_SERVER, serverUrl)
            .apply()
    }

    fun deviceId(): String? = prefs.getString(KEY_ID, null)
    fun token(): String? = prefs.getString(KEY_TOKEN, null)
    fun serverUrl(): String = prefs.getString(KEY_SERVER, null) ?: DEFAULT_SERVER_URL
    /**
     * Only the token is checked, and an empty token counts as unpaired.
     */
    fun isPaired(): Boolean = !token().isNullOrEmpty()
    /**
     * This removes every stored value, so serverUrl() returns the default afterwards.
     */
    fun clear() { prefs.edit().clear().apply() }

    companion object {
        const val DEFAULT_SERVER_URL = "https://screen-relay.example"
        private const val FILE = "screenmirror_device"
        private const val KEY_ID = "device_id"
        private const val KEY_TOKEN = "device_token"
        private const val KEY_SERVER = "server_url"
    }
}
