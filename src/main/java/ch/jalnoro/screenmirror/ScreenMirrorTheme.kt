/*
 * Wraps the given content in a Material 3 light color scheme built from the app's color resources:
 * blue primary with white on it, and black on white for background and surface.
 */
package ch.jalnoro.screenmirror

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource

@Composable
fun ScreenMirrorTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = colorResource(R.color.blue),
            onPrimary = colorResource(R.color.white),
            background = colorResource(R.color.white),
            onBackground = colorResource(R.color.black),
            surface = colorResource(R.color.white),
            onSurface = colorResource(R.color.black),
        ),
        content = content,
    )
}
