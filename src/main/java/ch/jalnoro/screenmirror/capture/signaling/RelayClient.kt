/*
 * Keeps a single Socket.io connection to the relay and turns server events into flows: connection
 * state into a StateFlow, and registration replies and remote stop requests into SharedFlows. Call
 * connect() first, because register, startSession, sendFrame and stopSession emit on the current
 * socket and do nothing while it is null. disconnect() drops the socket, and a later connect()
 * builds a fresh one.
 */
package ch.jalnoro.screenmirror.capture.signaling

import android.util.Log
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Socket.io client to the signaling server. Capture device connects, authenticates by
 * device token, and emits JPEG frames as Base64 strings ('frame').
 */
class RelayClient(private val serverUrl: String) {

    /**
     * Null before the first connect() and after disconnect().
     */
    private var socket: Socket? = null

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    /**
     * There is no replay, so only collectors already subscribed when the server replies receive a
     * result. tryEmit drops a value once four are buffered for slow collectors.
     */
    private val _registerResult = MutableSharedFlow<RegisterResult>(extraBufferCapacity = 4)
    val registerResult: SharedFlow<RegisterResult> = _registerResult.asSharedFlow()

    private val _remoteStop = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val remoteStop: SharedFlow<String> = _remoteStop.asSharedFlow()

    @Synchronized
    fun connect() {
        // Only a live connection returns early; otherwise the old socket is closed and a new one built.
        if (socket?.connected() == true) return
        // off() removes the old handlers, so a stale socket can no longer change the flows.
        socket?.let { it.off(); it.disconnect() }
        try {
            val opts = IO.Options().apply {
                // Waits between reconnects start at 1 s and grow to at most 10 s. Each connection
                // attempt times out after 20 s.
                reconnection = true
                reconnectionDelay = 1000
                reconnectionDelayMax = 10000
                timeout = 20000
                forceNew = false
            }
            val s = IO.socket(serverUrl, opts)
            s.on(Socket.EVENT_CONNECT) { Log.i(TAG, "connected"); _connected.value = true }
            s.on(Socket.EVENT_DISCONNECT) { _connected.value = false }
            s.on("register:ok") { args ->
                val p = args.firstOrNull() as? JSONObject
                _registerResult.tryEmit(RegisterResult(true, p?.optString("deviceName"), null))
            }
            s.on("register:denied") { args ->
                val p = args.firstOrNull() as? JSONObject
                // optString returns an empty string for a missing key, so "denied" is used only
                // when the payload is not a JSONObject.
                _registerResult.tryEmit(RegisterResult(false, null, p?.optString("reason") ?: "denied"))
            }
            s.on("session:stop") { args ->
                val p = args.firstOrNull() as? JSONObject
                _remoteStop.tryEmit(p?.optString("reason") ?: "stop")
            }
            s.connect()
            // Assigned last, so an exception while building stores no new socket.
            socket = s
        } catch (e: Exception) {
            Log.e(TAG, "connect failed", e)
        }
    }

    fun register(token: String) {
        socket?.emit("device:register", JSONObject().put("token", token))
    }

    fun startSession(durationSec: Int) {
        socket?.emit("session:start", JSONObject().put("durationSec", durationSec))
    }

    fun sendFrame(base64Jpeg: String) {
        socket?.emit("frame", JSONObject().put("jpeg", base64Jpeg))
    }

    fun stopSession() {
        socket?.emit("session:stop")
    }

    fun disconnect() {
        socket?.disconnect()
        socket = null
        // Cleared here so connected reads false at once, without waiting for a disconnect event.
        _connected.value = false
    }

    companion object {
        private const val TAG = "RelayClient"
    }
}
