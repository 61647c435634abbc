/*
 * Creates the device store, settings store and updater once per process and starts one update
 * check. The setters are private, so only this class assigns them, and reading them before
 * onCreate throws.
 */
package ch.jalnoro.screenmirror

import android.app.Application
import ch.jalnoro.screenmirror.capture.store.DeviceStore
import ch.jalnoro.screenmirror.capture.store.SettingsStore
import ch.jalnoro.screenmirror.update.AppUpdater

class ScreenMirrorApp : Application() {
    lateinit var deviceStore: DeviceStore
        private set
    lateinit var settingsStore: SettingsStore
        private set
    lateinit var updater: AppUpdater
        private set

    override fun onCreate() {
        super.onCreate()
        deviceStore = DeviceStore(this)
        settingsStore = SettingsStore(this)
        updater = AppUpdater(this)
        // Beim Start einmal nach einem Update suchen.
        updater.checkOnceAtStartup()
    }
}
