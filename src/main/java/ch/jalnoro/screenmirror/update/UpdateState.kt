/*
 * The steps of an app update, from check to install. Available carries the offered version's name
 * and code, and Failed carries the message shown.
 */
package ch.jalnoro.screenmirror.update

sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    data class Available(val versionName: String, val versionCode: Int) : UpdateState
    data object Downloading : UpdateState
    data object Installing : UpdateState
    data class Failed(val message: String) : UpdateState
}
