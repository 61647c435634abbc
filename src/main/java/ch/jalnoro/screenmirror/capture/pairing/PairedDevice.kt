/*
 * Holds the device ID and token issued by the pairing server.
 */
package ch.jalnoro.screenmirror.capture.pairing

data class PairedDevice(val deviceId: String, val token: String)
