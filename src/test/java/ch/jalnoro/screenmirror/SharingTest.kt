/*
 * Runs screen sharing end to end under Robolectric: each test starts paired through the relay
 * stub, drives the Compose home screen, answers the system's consent request itself and then
 * starts the capture service by hand from the queued start intents. The tests check that frames
 * reach the relay while the countdown runs, that every way of stopping brings UI, controller,
 * service, notification, projection and relay back to rest, and that only share links ask for
 * consent.
 */
package ch.jalnoro.screenmirror

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ch.jalnoro.screenmirror.capture.pairing.PairingClient
import ch.jalnoro.screenmirror.capture.store.DeviceStore
import ch.jalnoro.screenmirror.service.CaptureController
import ch.jalnoro.screenmirror.service.CaptureService
import ch.jalnoro.screenmirror.service.CaptureState
import ch.jalnoro.screenmirror.stubs.ShadowMediaProjection
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SharingTest {
    @get:Rule val relay = RelayStub("CODES" to "246810")
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Created by runServices on the first queued start and reused for later ones, so a stop intent
     * reaches the running instance; assertStopped clears it so endSharing does not destroy a
     * stopped service again.
     */
    private var service: ServiceController<CaptureService>? = null
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun paired() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Pairs with the code the relay rule was given; getOrThrow turns a refused pairing into a
        // failed setup.
        val device = runBlocking { PairingClient(DeviceStore.DEFAULT_SERVER_URL).pair("246810", "Test phone") }.getOrThrow()
        app.deviceStore.saveDevice(device.deviceId, device.token, DeviceStore.DEFAULT_SERVER_URL)
        // Five minutes gives the "5:00" that share() waits for and the timeout stop in
        // everyStopEndsTheSession.
        runBlocking { app.settingsStore.setDurationMin(5) }
    }

    @After
    fun endSharing() {
        service?.destroy()
    }

    /** The system's part: consent given, and what the app starts handed to its service. */
    private fun giveConsent(activity: Activity) {
        val consent = shadowOf(activity).nextStartedActivityForResult
        val token = Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", Binder()) }
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent().putExtras(token))
        // Under Robolectric a startService call only records the intent, so the service is run
        // here by hand.
        runServices()
    }

    private fun runServices() {
        compose.waitForIdle()
        while (true) {
            // nextStartedService removes each intent as it is read, so the loop ends once every
            // queued start, including ones queued meanwhile, has been delivered.
            val intent = shadowOf(app).nextStartedService ?: return
            val controller = service ?: Robolectric.buildService(CaptureService::class.java).create().also { service = it }
            controller.withIntent(intent).startCommand(0, 0)
        }
    }

    private fun share(active: Boolean = true) = launchApp().also { scenario ->
        compose.onNodeWithText(text(R.string.home_share)).performClick()
        scenario.onActivity(::giveConsent)
        if (active) compose.awaitText(text(R.string.home_active, "5:00"))
    }

    private fun assertStopped(deviceStops: Int) {
        runServices()
        compose.awaitText(text(R.string.home_share))
        assertEquals(CaptureState.Idle, CaptureController.state.value)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        assertTrue(notifications.allNotifications.isEmpty())
        assertFalse(ShadowMediaProjection.showing())
        // Only the log after the last "regist" is searched, so a disconnect from an earlier share
        // in the same test cannot satisfy the wait.
        compose.awaitTrue { "disconnected" in relay.log().substringAfterLast("regist") }
        // Counts by splitting: a log holding the phrase twice splits into three pieces, giving 2;
        // the log grows across shares within a test, so the count is cumulative.
        assertEquals(deviceStops, relay.log().split("session stopped by the device").size - 1)
        service = null
    }

    @Test
    fun sharesFramesWhileHomeCountsDown() {
        share().use {
            compose.awaitTrue { relay.frames() >= 3 }
            val jpeg = ImageIO.read(File(relay.out, "last.jpg"))
            assertEquals(320 to 470, jpeg.width to jpeg.height)
            // Red channel of each pixel on row 100; a value under 0x40 and another over 0xe0 show
            // the white band and the black behind it both survived JPEG encoding.
            val reds = (0 until jpeg.width).map { jpeg.getRGB(it, 100) shr 16 and 0xff }
            assertTrue(reds.min() < 0x40 && reds.max() > 0xe0)
            assertEquals("Stops in 5:00", notifications.allNotifications.single().extras.getString("android.text"))
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            compose.awaitText(text(R.string.home_active, "4:59"))
        }
    }

    @Test
    fun everyStopEndsTheSession() {
        val token = app.deviceStore.token()!!
        // A device entry the relay does not know, so registration is denied and sharing stops
        // before going active, with no stop reported by the device.
        app.deviceStore.saveDevice("device-x", "unknown-token", DeviceStore.DEFAULT_SERVER_URL)
        share(active = false).use {
            compose.awaitTrue { "register denied" in relay.log() }
            assertStopped(deviceStops = 0)
        }
        app.deviceStore.saveDevice("device-1", token, DeviceStore.DEFAULT_SERVER_URL)
        // Expected counts are running totals in one relay log: the Stop button and the
        // notification action each add one, the viewer's stop adds none, and the five-minute
        // timeout adds the third.
        val stops = listOf<Pair<Int, () -> Unit>>(
            1 to { compose.onNodeWithText(text(R.string.home_stop)).performClick() },
            2 to { notifications.allNotifications.single().actions[0].actionIntent.send() },
            2 to { relay.viewerStop() },
            3 to { ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES) },
        )
        for ((deviceStops, stop) in stops) share().use {
            stop()
            assertStopped(deviceStops)
        }
    }

    @Test
    fun shareLinksAskConsentOnceAndOtherLinksDoNothing() {
        val link = { uri: String -> Intent(Intent.ACTION_VIEW, Uri.parse(uri)) }
        val controller = Robolectric.buildActivity(MainActivity::class.java, link("screenmirror://share")).setup()
        val activity = shadowOf(controller.get())
        compose.waitForIdle()
        assertNotNull(activity.nextStartedActivityForResult)
        assertFalse(CaptureController.autoStartRequested)
        for ((uri, asks) in listOf("screenmirror://pair" to false, "https://mirror.example/other" to false, "https://mirror.example/share" to true)) {
            controller.pause().newIntent(link(uri)).resume()
            compose.waitForIdle()
            assertEquals(uri, asks, activity.nextStartedActivityForResult != null)
        }
        controller.pause().resume()
        compose.waitForIdle()
        // A plain pause and resume must not replay the last share link.
        assertNull(activity.nextStartedActivityForResult)
    }
}
