// Stand-in for a device: the screen behind MediaProjection, which Robolectric lacks. Its virtual
// display shows a test picture (a white band moving over black) ten times a second and hands each frame
// into the app's ImageReader surface; ShadowScreenImage gives the reader's images those pixels.
// Registered by the test configuration (src/test/resources/robolectric.properties), never by app code.
package ch.jalnoro.screenmirror.stubs

import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.os.Handler
import android.view.Surface
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowImageReader

@Implements(MediaProjection::class)
class ShadowMediaProjection {
    @Implementation
    protected fun createVirtualDisplay(
        name: String, width: Int, height: Int, dpi: Int, flags: Int, surface: Surface,
        callback: VirtualDisplay.Callback?, handler: Handler?,
    ): VirtualDisplay? {
        display = thread(isDaemon = true, name = name) {
            try {
                var n = 0
                while (true) {
                    frame = paint(width, height, n++)
                    frameWidth = width
                    surface.unlockCanvasAndPost(surface.lockCanvas(null))
                    Thread.sleep(100)
                }
            } catch (_: InterruptedException) {
            }
        }
        return null
    }

    @Implementation
    protected fun stop() {
        display?.interrupt()
        display = null
    }

    companion object {
        @Volatile private var display: Thread? = null
        @Volatile private var frame: ByteBuffer = ByteBuffer.allocate(0)
        @Volatile private var frameWidth = 0

        /** Whether a virtual display is showing the screen now. */
        fun showing() = display != null

        private fun paint(width: Int, height: Int, n: Int): ByteBuffer {
            val pixels = ByteBuffer.allocate(width * height * 4)
            for (y in 0 until height) for (x in 0 until width) {
                val band = (x + n * 8) % width < width / 4
                pixels.put(if (band) WHITE else BLACK)
            }
            return pixels.rewind() as ByteBuffer
        }

        private val WHITE = byteArrayOf(-1, -1, -1, -1)
        private val BLACK = byteArrayOf(0, 0, 0, -1)
    }

    /** The pixels of the latest frame, as the one RGBA plane of an image from the app's ImageReader. */
    @Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
    class ShadowScreenImage : ShadowImageReader.ShadowSurfaceImage() {
        @RealObject private lateinit var image: Any

        @Implementation
        protected fun nativeCreatePlanes(numPlanes: Int, format: Int, usage: Long): Any {
            val planeClass = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane", false, image.javaClass.classLoader)
            val plane = planeClass.declaredConstructors.first { it.parameterCount == 4 }.apply { isAccessible = true }
                .newInstance(image, frameWidth * 4, 4, frame.duplicate())
            return (java.lang.reflect.Array.newInstance(planeClass, 1) as Array<Any?>).also { it[0] = plane }
        }
    }
}
