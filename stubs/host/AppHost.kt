// Stand-in for the device: starts the app's launcher activity under Robolectric, with the stand-in server, the
// camera (StandInCamera) and the media store (StandInMediaStore), prints the texts of the screen it shows and writes
// a screenshot to target/screenshots/.
// Run: mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false [-Dport=8080]
package host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sellelix.aijian.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [StandInCamera::class])
class AppHost {
    companion object {
        private val server = StubServer.start(Integer.getInteger("port", 0))

        init {
            System.setProperty("aijian.server", server.url())
        }
    }

    @Test
    fun start() {
        StandInMediaStore.install()
        val activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("== server: ${server.url()}")
        val dialog = ShadowDialog.getLatestDialog()
        val screen = dialog?.window?.decorView ?: activity.window.decorView
        println("== screen: ${activity.javaClass.simpleName}${if (dialog != null) " + dialog" else ""}")
        printTexts(screen)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        if (dialog != null) {
            val d = dialog.window!!.decorView
            // Drawing the activity's decor view leaves out the dialog, which has a separate
            // window, so the dialog is painted on top here and centred by hand, whereas a device's
            // screenshot shows that window wherever it is placed.
            canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
            d.draw(canvas)
        }
        val out = File("target/screenshots/start.png").apply { parentFile.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${out.absolutePath}")
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
