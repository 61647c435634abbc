/*
 * Runs one screen share as a started foreground service. A first start takes the one-time consent
 * from CaptureController, gets a MediaProjection, mirrors the screen into an ImageReader read on
 * its own thread, and connects to the relay from a main-thread coroutine scope. Each successful
 * registration starts or resumes the session, and the first one also starts a countdown that
 * updates CaptureController and the notification. The frames thread reads sending, relay and
 * encoder, and the rest runs on the main thread.
 */
package ch.jalnoro.screenmirror.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import ch.jalnoro.screenmirror.R
import ch.jalnoro.screenmirror.ScreenMirrorApp
import ch.jalnoro.screenmirror.capture.frame.FrameEncoder
import ch.jalnoro.screenmirror.capture.signaling.RelayClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Shares the screen for the set duration: mirrors it into an ImageReader, sends each image as a
 * JPEG frame to the relay, and counts down in its foreground notification. Every stop ends in
 * [stop].
 */
class CaptureService : Service() {
    /**
     * SupervisorJob keeps one failing child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val encoder = FrameEncoder()
    private var projection: MediaProjection? = null
    private var reader: ImageReader? = null
    private var display: VirtualDisplay? = null
    private var frameThread: HandlerThread? = null
    private var relay: RelayClient? = null
    private var countdown: Job? = null
    /**
     * The duration in minutes times 60 (15 gives 900), counted down and sent with each session
     * start.
     */
    private var remainingSec = 0
    /**
     * Makes stop run only once, because onStop and onDestroy reach it again after it has run.
     */
    private var stopped = false

    /** Frames go out only while the relay runs a session. */
    @Volatile private var sending = false

    private val notifications get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    override fun onCreate() {
        super.onCreate()
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_LOW)
                .apply { description = getString(R.string.notif_channel_desc) },
        )
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Checked before the running guard, so Stop works while sharing.
        if (intent?.action == ACTION_STOP) {
            stop(tellRelay = true)
            return START_NOT_STICKY
        }
        if (projection != null) return START_NOT_STICKY
        // Going foreground with the media projection type must come before getMediaProjection on
        // newer Android.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification(null), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
        )
        CaptureController.setStarting()
        // A consent is good for one projection only.
        val data = CaptureController.consentData
        // Cleared before use, so a later start without new consent gets null and stops.
        CaptureController.consentData = null
        val mp = data?.let {
            (getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager)
                .getMediaProjection(CaptureController.consentResultCode, it)
        }
        // With no consent or no projection, there is nothing at the relay to stop yet.
        if (mp == null) {
            stop(tellRelay = false)
            return START_NOT_STICKY
        }
        projection = mp
        // A projection ended by the system or the user ends the whole share.
        mp.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() = stop(tellRelay = true)
        }, Handler(mainLooper))
        // Frames made before the session starts are dropped, because sending is still false.
        startMirror(mp)
        scope.launch { startRelay() }
        return START_NOT_STICKY
    }

    /**
     * acquireLatestImage drops older images, so a slow send skips frames rather than falling
     * behind. Encoding runs on the frames thread, off the main thread.
     */
    private fun startMirror(mp: MediaProjection) {
        val metrics = resources.displayMetrics
        val thread = HandlerThread("frames").also { it.start() }
        val imageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2)
        imageReader.setOnImageAvailableListener({ r ->
            val image = r.acquireLatestImage() ?: return@setOnImageAvailableListener
            try {
                if (sending) relay?.sendFrame(encoder.encodeBase64(image.toBitmap()))
            } finally {
                // The reader holds two images at most, and unclosed ones would block new frames.
                image.close()
            }
        }, Handler(thread.looper))
        frameThread = thread
        reader = imageReader
        display = mp.createVirtualDisplay(
            "ScreenMirror", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.surface, null, null,
        )
    }

    private suspend fun startRelay() {
        val app = application as ScreenMirrorApp
        remainingSec = app.settingsStore.durationMin.first() * 60
        val client = RelayClient(app.deviceStore.serverUrl())
        relay = client
        scope.launch {
            // This also fires after each reconnect. A refusal ends the share without telling the
            // relay.
            client.registerResult.collect { result ->
                if (result.ok) startSession(client) else stop(tellRelay = false)
            }
        }
        scope.launch { client.remoteStop.collect { stop(tellRelay = false) } }
        // Registers again after each reconnect, since the relay knows sockets, not devices.
        scope.launch { client.connected.collect { if (it) client.register(app.deviceStore.token().orEmpty()) } }
        client.connect()
    }

    /**
     * Only the first call starts the countdown. After a reconnect at 300 of 900 seconds, the new
     * session gets 600.
     */
    private fun startSession(client: RelayClient) {
        client.startSession(remainingSec)
        sending = true
        if (countdown != null) return
        countdown = scope.launch {
            // 900 shows 15:00 first and 0:01 last, and then the share stops.
            while (remainingSec > 0) {
                CaptureController.setActive(remainingSec)
                notifications.notify(NOTIFICATION_ID, notification(remainingSec))
                delay(1000)
                remainingSec--
            }
            stop(tellRelay = true)
        }
    }

    /**
     * The order matters: sending goes false before the relay disconnects, stopSession goes out
     * before disconnect, and the display is released before the reader it draws into.
     * projection.stop() and stopSelf come back here through onStop and onDestroy and return on
     * stopped.
     */
    private fun stop(tellRelay: Boolean) {
        if (stopped) return
        stopped = true
        sending = false
        relay?.let {
            if (tellRelay) it.stopSession()
            it.disconnect()
        }
        display?.release()
        reader?.close()
        frameThread?.quitSafely()
        projection?.stop()
        CaptureController.setIdle()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        scope.cancel()
    }

    override fun onDestroy() {
        stop(tellRelay = true)
        super.onDestroy()
    }

    /**
     * null gives the plain text, and a number gives the m:ss countdown (125 shows as 2:05).
     * setOnlyAlertOnce keeps the updates each second silent.
     */
    private fun notification(remainingSec: Int?): Notification {
        val stopAction = PendingIntent.getService(this, 0, stopIntent(this), PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(
                if (remainingSec == null) getString(R.string.notif_text)
                else getString(R.string.notif_text_countdown, formatRemaining(remainingSec)),
            )
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(0, getString(R.string.notif_stop), stopAction)
            .build()
    }

    companion object {
        private const val ACTION_STOP = "ch.jalnoro.screenmirror.action.STOP"
        private const val CHANNEL_ID = "capture"
        private const val NOTIFICATION_ID = 1

        fun stopIntent(context: Context): Intent = Intent(context, CaptureService::class.java).setAction(ACTION_STOP)
    }
}

/** Copies the image into a bitmap, cutting off the padding at the end of each row. */
private fun Image.toBitmap(): Bitmap {
    // rowStride in bytes divided by pixelStride gives pixels per row with padding. Width 1080 with
    // rowStride 4352 gives 1088, so the buffer fills a 1088-wide bitmap that is then cropped to
    // 1080.
    val plane = planes[0]
    val rowPixels = plane.rowStride / plane.pixelStride
    val padded = Bitmap.createBitmap(rowPixels, height, Bitmap.Config.ARGB_8888)
    padded.copyPixelsFromBuffer(plane.buffer)
    return if (rowPixels == width) padded else Bitmap.createBitmap(padded, 0, 0, width, height)
}
