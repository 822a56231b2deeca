/*
 * Runs the app once on the seed data under Robolectric, makes every row load its store details,
 * prints each list with its counts and details, and saves a picture of the screen; main() runs
 * this as a plain program.
 */
package nearby.apps.hot.popular.com.hotappsnearby

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start command: MainActivity under Robolectric on the seed data; prints the lists and saves the screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        AppWorld.seed()
        val activity = AppWorld.launch()
        // As if each list were scrolled through: every row loads its store page
        activity.adapters().values.flatMap { it.values }.forEach { adapter -> (0 until adapter.itemCount).forEach(adapter::loadAppDetails) }
        AppWorld.settle(40)
        val titles = activity.resources.getStringArray(R.array.tab_titles)
        // Both list types, 0 for user and 1 for system apps, over the four tabs.
        for (type in 0..1) for (tab in 0..3) {
            println("${if (type == 0) "User" else "System"} apps, ${titles[tab]}:")
            for (app in AppWorld.apps(activity, type, tab)) {
                val info = activity.getAppInfo().mapValues { it.value[app.packageName] }
                val details = if (activity.isUnavailable(app)) "store page unavailable" else "rating ${info[1]} (${info[3]} ratings), ${info[2]}"
                // Tabs 2 and 3 both read freq[2], since minOf caps the index at 2; tab 3 prints
                // the same count as tab 2.
                println("  ${app.name} (${app.packageName}): ${app.freq[minOf(tab, 2)]} users; $details")
            }
        }
        val root = activity.window.decorView
        // Native graphics mode lets the decor view draw real pixels into this bitmap of its own
        // size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/main-screen.png")
    }
}

fun main() {
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
