/*
 * Route names that AppNavigation registers with its NavHost and navigates between.
 */
package ch.jalnoro.screenmirror.nav

object Routes {
    const val SETUP = "setup"
    const val HOME = "home"
    const val SETTINGS = "settings"
}
