/*
 * Immutable reply to a registration request, with device name or denial reason.
 */
package ch.jalnoro.screenmirror.capture.signaling

data class RegisterResult(val ok: Boolean, val deviceName: String?, val reason: String?)
