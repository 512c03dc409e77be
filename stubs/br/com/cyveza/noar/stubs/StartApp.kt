// The host's part of starting the app: Robolectric stands in for the Android tablet. It starts
// MainActivity the way the launcher does (through the manifest and its NoArApp), with the desktop
// stand-in on the network, lets it settle and writes a picture of the screen to target/start.png.
// Run it with the README's start command.
package br.com.cyveza.noar.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import br.com.cyveza.noar.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        KeyStoreStandIn.install()
        val desk = DesktopStandIn().start()
        desk.announce(rule.activity)
        // Real time for the network, app time for the screen.
        repeat(System.getProperty("settleSeconds", "3").toInt() * 10) {
            Thread.sleep(100)
            rule.mainClock.advanceTimeBy(100)
        }
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bmp)) }
        val out = File("target/start.png")
        out.parentFile.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${out.absolutePath}")
        desk.stop()
    }
}
