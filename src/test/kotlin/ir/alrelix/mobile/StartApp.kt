package ir.alrelix.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on its host: boots NativeApplication and the launcher against stubs/server and
 * saves the first screen as target/first-screen.png. Not part of the test run; the README runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = TestServer()
        try {
            val screen = Screen(Robolectric.buildActivity(ConnectedActivity::class.java).setup().get())
            screen.waitUntil("the first screen") { (screen.activity as ConnectedActivity).accountSnapshot.status != ir.alrelix.mobile.data.SessionState.Status.CHECKING }
            val root: View = screen.activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File(System.getProperty("screenshot", "target/first-screen.png"))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("First screen (${screen.texts()}) saved to ${file.absolutePath}")
        } finally {
            server.stop()
        }
    }
}
