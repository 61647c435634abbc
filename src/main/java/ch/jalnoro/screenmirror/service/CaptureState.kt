package ch.jalnoro.screenmirror.service

sealed interface CaptureState {
    data object Idle : CaptureState
    data object Starting : CaptureState
    data class Active(val remainingSec: Int) : CaptureState
}

/** Time left as m:ss, as home and the notification show it. */
fun formatRemaining(sec: Int): String = "%d:%02d".format(sec / 60, sec % 60)
