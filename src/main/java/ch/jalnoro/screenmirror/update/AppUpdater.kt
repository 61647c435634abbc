/*
 * Checks a remote server for a newer build of this app, downloads its package, confirms it matches
 * this app's package name and signers, and hands it to the system installer, publishing each step
 * through a state flow. Public entry points launch coroutines on the main dispatcher. Network and
 * file work switch to the IO dispatcher, and state is written from the main-dispatcher coroutines.
 * checkAndAutoInstall downloads only after the check reports Available, while
 * startDownloadAndInstall skips the check.
 */
package ch.jalnoro.screenmirror.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppUpdater(private val context: Context) {
    companion object {
        const val BASE_URL = "https://updates.example"
        private const val TAG = "AppUpdater"
        /**
         * Each download overwrites this one cache file.
         */
        private const val APK_FILENAME = "screenmirror-update.apk"
    }

    fun installedVersionName(): String =
        try {
            // A null versionName and a missing package both show as "?".
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
        } catch (_: PackageManager.NameNotFoundException) { "?" }

    private fun installedVersionCode(): Int =
        try {
            // Falls back to 1 when the package is not found.
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
        } catch (_: PackageManager.NameNotFoundException) { 1 }

    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Dispatchers.Main keeps
     * state writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    fun checkOnceAtStartup() {
        scope.launch { checkForUpdate() }
    }

    /** Checks for update and auto-installs if available. */
    fun checkAndAutoInstall() {
        scope.launch {
            checkForUpdate()
            // checkForUpdate has finished in this same coroutine, so this reads its result; a
            // failed check leaves Idle and nothing is downloaded.
            if (_state.value is UpdateState.Available) {
                doDownloadAndInstall()
            }
        }
    }

    fun startDownloadAndInstall() {
        scope.launch { doDownloadAndInstall() }
    }

    /**
     * Only resets the state and does not cancel a running check or download.
     */
    fun dismiss() { _state.value = UpdateState.Idle }

    private suspend fun checkForUpdate() {
        _state.value = UpdateState.Checking
        try {
            val (remoteCode, remoteName) = withContext(Dispatchers.IO) { fetchRemoteVersion() }
            // Example: remote versionCode 42 against installed 41 gives Available; 41 against 41
            // gives UpToDate.
            _state.value = if (remoteCode > installedVersionCode())
                UpdateState.Available(remoteName, remoteCode)
            else
                UpdateState.UpToDate
        } catch (e: Exception) {
            Log.w(TAG, "update check failed: ${e.message}")
            // A failed check returns to Idle rather than Failed, so no error is shown.
            _state.value = UpdateState.Idle
        }
    }

    private suspend fun doDownloadAndInstall() {
        _state.value = UpdateState.Downloading
        try {
            val apk = withContext(Dispatchers.IO) { downloadApk() }
            // Set before startActivity; this coroutine ends once the installer is started, so the
            // state stays Installing unless the launch throws.
            _state.value = UpdateState.Installing
            installApk(apk)
        } catch (e: Exception) {
            Log.e(TAG, "download/install failed", e)
            _state.value = UpdateState.Failed(e.message ?: "Download failed")
        }
    }

    private fun fetchRemoteVersion(): Pair<Int, String> {
        val conn = URL("$BASE_URL/version.json").openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000; conn.readTimeout = 10_000
        return try {
            val json = JSONObject(conn.inputStream.bufferedReader().readText())
            // A missing key throws a JSONException, which checkForUpdate catches.
            json.getInt("versionCode") to json.getString("versionName")
        } finally { conn.disconnect() }
    }

    private fun downloadApk(): File {
        val conn = URL("$BASE_URL/screenmirror.apk").openConnection() as HttpURLConnection
        // The read timeout is longer than for the version check because a whole package is
        // transferred.
        conn.connectTimeout = 15_000; conn.readTimeout = 60_000
        return try {
            val out = File(context.cacheDir, APK_FILENAME)
            conn.inputStream.use { inp -> FileOutputStream(out).use { inp.copyTo(it) } }
            try {
                verifyApk(out)
            } catch (e: Exception) {
                // A rejected file is removed so it does not stay in the cache, and the exception
                // is rethrown so doDownloadAndInstall reports Failed.
                out.delete()
                throw e
            }
            out
        } finally { conn.disconnect() }
    }

    private fun verifyApk(apkFile: File) {
        val pm = context.packageManager
        // Returns null when the file cannot be parsed as a package.
        val archive = pm.getPackageArchiveInfo(apkFile.path, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: throw SecurityException("Downloaded update is not a valid package")
        if (archive.packageName != context.packageName)
            throw SecurityException("Downloaded update is for a different package")
        val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        val archiveSigning = archive.signingInfo
            ?: throw SecurityException("Downloaded update is not signed")
        val installedSigning = installed.signingInfo
            ?: throw SecurityException("Installed app signature unavailable")
        val archiveSigners = signersOf(archiveSigning)
        // Every current signer of the installed app must appear among the archive's signers.
        // Example: installed signer A and archive history [A, B] passes; an archive signed only by
        // C fails.
        if (installedSigning.apkContentsSigners.any { it !in archiveSigners })
            throw SecurityException("Downloaded update signature does not match installed app")
    }

    /**
     * With multiple signers the archive has no signing history, so its current signers are used
     * instead.
     */
    private fun signersOf(info: SigningInfo): List<Signature> =
        if (info.hasMultipleSigners()) info.apkContentsSigners.toList()
        else info.signingCertificateHistory.toList()

    private fun installApk(apkFile: File) {
        // Called outside the try, so a failure here reaches doDownloadAndInstall's catch.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apkFile)
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK allows starting from a non-activity context, and the read grant lets
                // the installer open the content URI.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            })
        } catch (e: Exception) {
            _state.value = UpdateState.Failed("Install failed: ${e.message}")
        }
    }
}
