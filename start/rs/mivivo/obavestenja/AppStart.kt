/*
 * The app's start on this machine, where Robolectric is its Android host (README: run with
 * stubs/start and -Dtest=AppStart): WorkManager starts as the manifest says, the device's network
 * is reported up, MainActivity opens, and once its timetable has loaded the screen is drawn to
 * target/main-screen.png and the texts on it are printed.
 */
package rs.mivivo.obavestenja

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.isRoot
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart : AppTest() {
    @Test fun start() {
        lateinit var activity: MainActivity
        launch(MainActivity::class.java).onActivity { activity = it }
        shown("Preuzeto:")
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + node.children.flatMap(::texts)
        println("Main screen (target/main-screen.png):")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap(::texts).forEach { println("  $it") }
    }
}
