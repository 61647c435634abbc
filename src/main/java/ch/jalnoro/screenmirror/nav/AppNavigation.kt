/*
 * Builds the app's top-level screen: an update banner sits above a navigation host that switches
 * between setup, home and settings. The shared objects, the updater and the device store, come
 * from the application context cast to ScreenMirrorApp. The updater's state flow drives the
 * banner, whose buttons call back into the same updater.
 */
package ch.jalnoro.screenmirror.nav

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import ch.jalnoro.screenmirror.ScreenMirrorApp
import ch.jalnoro.screenmirror.update.UpdateBanner
import ch.jalnoro.screenmirror.ui.home.HomeScreen
import ch.jalnoro.screenmirror.ui.setup.SetupScreen
import ch.jalnoro.screenmirror.ui.settings.SettingsScreen

@Composable
fun AppNavigation() {
    val navController = rememberNavController()
    // The cast requires the application class to be ScreenMirrorApp, or it throws
    // ClassCastException.
    val app = LocalContext.current.applicationContext as ScreenMirrorApp
    val updateState by app.updater.state.collectAsState()
    // A paired device opens straight on home, and an unpaired one starts at setup.
    val start = if (app.deviceStore.isPaired()) Routes.HOME else Routes.SETUP

    // Padding by the status bar insets keeps the banner and screens below the system status bar.
    Column(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)) {
        UpdateBanner(
            state = updateState,
            onDownload = { app.updater.startDownloadAndInstall() },
            onDismiss = { app.updater.dismiss() },
        )
        NavHost(navController = navController, startDestination = start) {
            composable(Routes.SETUP) {
                // Once pairing succeeds, popping setup inclusively leaves home as the root, so
                // Back cannot return to setup.
                SetupScreen(store = app.deviceStore, onPaired = {
                    navController.navigate(Routes.HOME) { popUpTo(Routes.SETUP) { inclusive = true } }
                })
            }
            composable(Routes.HOME) {
                HomeScreen(
                    app = app,
                    onOpenSettings = { navController.navigate(Routes.SETTINGS) },
                )
            }
            composable(Routes.SETTINGS) {
                // Re-pairing pops home inclusively, which also removes settings above it, so setup
                // becomes the only entry on the stack.
                SettingsScreen(
                    app = app,
                    onBack = { navController.popBackStack() },
                    onRePair = {
                        navController.navigate(Routes.SETUP) { popUpTo(Routes.HOME) { inclusive = true } }
                    },
                )
            }
        }
    }
}
