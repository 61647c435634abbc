/*
 * Keeps one process-wide capture status that observers read through a read-only state flow and the
 * three setters overwrite, along with volatile fields that carry consent results and an auto-start
 * flag between threads.
 */
package ch.jalnoro.screenmirror.service

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CaptureController {
    private val _state = MutableStateFlow<CaptureState>(CaptureState.Idle)
    val state: StateFlow<CaptureState> = _state.asStateFlow()

    /**
     * Volatile makes each write visible to other threads, but the three fields are set separately,
     * so a reader may see one field updated before another.
     */
    @Volatile var consentResultCode: Int = 0
    @Volatile var consentData: Intent? = null
    @Volatile var autoStartRequested: Boolean = false

    fun setStarting() { _state.value = CaptureState.Starting }
    fun setActive(remainingSec: Int) { _state.value = CaptureState.Active(remainingSec) }
    fun setIdle() { _state.value = CaptureState.Idle }
}
