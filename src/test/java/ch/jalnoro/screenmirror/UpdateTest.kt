/*
 * Tests the app's updater under Robolectric against a relay stub that advertises version code 2
 * named "1.1" with a small archive file. The installed package is signed by "c0ffee", and offer
 * fakes what the package manager reads from the downloaded file, so each test decides whether the
 * download matches. The tests follow the update from banner or settings check to the installer
 * intent, and check that a foreign signature or package is refused with its download deleted, and
 * that an equal version code ends in UpToDate.
 */
package ch.jalnoro.screenmirror

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import ch.jalnoro.screenmirror.capture.store.DeviceStore
import ch.jalnoro.screenmirror.update.UpdateState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val packages get() = shadowOf(app.packageManager)
    private val download get() = File(app.cacheDir, "screenmirror-update.apk")

    /**
     * Keys are hex strings, as Signature's String constructor expects.
     */
    private fun signedBy(key: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(key))) }

    /** What Android's package manager reads from the downloaded archive. */
    private fun offer(packageName: String, key: String) = packages.setPackageArchiveInfo(
        download.path,
        PackageInfo().also { it.packageName = packageName; it.signingInfo = signedBy(key) },
    )

    private fun assertInstallerGotTheDownload() {
        val install = shadowOf(app).nextStartedActivity
        // Compared as pairs so a failure shows action and type together.
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
        assertEquals("content://ch.jalnoro.screenmirror.fileprovider/updates/screenmirror-update.apk", install.data.toString())
        // Reading the content URI back must yield the text written in the companion's init, so the
        // installer gets the downloaded bytes themselves.
        assertEquals("update archive", app.contentResolver.openInputStream(install.data!!)!!.reader().readText())
    }

    companion object {
        /** Up before Robolectric creates the app, whose start-up check runs at once. */
        @ClassRule @JvmField
        val relay = RelayStub("VERSION_CODE" to "2", "VERSION_NAME" to "1.1", "APK" to "target/update.apk")
        init { File("target/update.apk").writeText("update archive") }
    }

    @Before
    fun installedAsVersionOne() {
        // FileProvider keeps the paths of the first test's cache directory; each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // The installed app and the default offered archive share the key "c0ffee", so without
        // further offers the update is accepted.
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy("c0ffee")
        offer(app.packageName, "c0ffee")
    }

    @Test
    fun bannerOffersTheUpdateAndInstallHandsItToTheInstaller() {
        launchApp().use {
            compose.awaitText(text(R.string.update_available, "1.1"))
            compose.onNodeWithText(text(R.string.update_install)).performClick()
            compose.awaitText(text(R.string.update_installing))
            assertInstallerGotTheDownload()
        }
    }

    @Test
    fun laterForeignArchivesEqualVersionAndTheSettingsCheck() {
        app.deviceStore.saveDevice("device-1", "token-1", DeviceStore.DEFAULT_SERVER_URL)
        launchApp().use {
            compose.awaitText(text(R.string.update_available, "1.1"))
            compose.onNodeWithText(text(R.string.update_later)).performClick()
            // Later only hides the banner; the same offer is reached again through the settings
            // check below.
            compose.onNodeWithText(text(R.string.update_available, "1.1")).assertDoesNotExist()
            compose.onNodeWithText(text(R.string.home_settings)).performClick()
            val check = { compose.onNodeWithText(text(R.string.settings_update)).performScrollTo().performClick() }

            for ((packageName, key, why) in listOf(
                Triple(app.packageName, "bad0ff", "Downloaded update signature does not match installed app"),
                Triple("com.example.other", "c0ffee", "Downloaded update is for a different package"),
            )) {
                offer(packageName, key)
                check()
                compose.awaitText(text(R.string.update_failed, why))
                // By the time the failure is shown, the refused download has been deleted.
                assertFalse(download.exists())
                compose.onNodeWithText(text(R.string.update_dismiss)).performClick()
            }

            offer(app.packageName, "c0ffee")
            check()
            compose.awaitText(text(R.string.update_installing))
            assertInstallerGotTheDownload()

            // Raising the installed version code to the advertised 2 leaves nothing newer, so the
            // check ends UpToDate and starts no installer.
            packages.getInternalMutablePackageInfo(app.packageName).longVersionCode = 2
            check()
            compose.awaitTrue { app.updater.state.value == UpdateState.UpToDate }
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }
}
