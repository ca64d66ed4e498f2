/*
 * Starts the portal, provider and DoH stubs, points the app's portal address and custom DoH
 * address at them, and launches whatever activity the manifest resolves for MAIN/LAUNCHER. It then
 * lets real time and main-looper time advance together, lists the visible texts and renders the
 * decor view to a PNG before stopping the stubs.
 */
package eu.fenrilio.myplayer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.nio.file.Paths
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.DohStub
import stubs.PortalStub
import stubs.ProviderStub

/**
 * The start command (README, "Start"): the stand-ins on loopback, the portal address set to the
 * portal stand-in, then the manifest's launcher activity as Android starts it. It runs for
 * `-Dstart.seconds` (default 8) seconds, prints the texts on screen and writes the window to
 * target/start-screen.png. Left out of the normal test run (pom.xml, surefire excludes).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class StartApp {
    @Test fun start() {
        // The portal stub gets the stubs/data/portal folder, resolved against the working
        // directory.
        val portal = PortalStub(0, Paths.get("stubs/data/portal")).apply { start() }
        val provider = ProviderStub(0).start()
        val doh = DohStub(0).start()
        try {
            println("Portail : ${portal.url()}  Fournisseur : ${provider.url()} (${provider.username()}/${provider.password()})  DoH : ${doh.url()}")
            val app = RuntimeEnvironment.getApplication()
            PortalApi.saveBaseUrl(app, portal.url())
            Settings.dnsCustomUrl = doh.url()

            val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            // Resolves the launcher through the package manager, limited to this package, so the
            // test follows the manifest rather than naming a class; !! fails if none is declared.
            val info = app.packageManager.resolveActivity(main, 0)!!.activityInfo
            println("Lanceur : ${info.name}")
            val launch = main.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(info.name) as Class<out Activity>
            val activity = Robolectric.buildActivity(cls, launch).setup().get()

            val seconds = System.getProperty("start.seconds", "8").toLong()
            // Each step sleeps 100 ms of real time for background threads, then advances the
            // looper 100 ms; 8 s gives 80 steps.
            repeat((seconds * 10).toInt()) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }

            val root = activity.window.decorView
            println("Écran (${activity.javaClass.simpleName}) :")
            texts(root).forEach { println("  $it") }
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            // A relative path, so target/ is under the directory the test runs from.
            val png = File("target/start-screen.png")
            png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Capture : ${png.absolutePath} (${root.width}x${root.height})")
        } finally {
            // Stopped in reverse order of start, even when the launch fails.
            doh.stop(); provider.stop(); portal.stop()
        }
    }

    /**
     * isShown is false when the view or any ancestor is not visible, so hidden subtrees give
     * nothing; blank texts are dropped and order is depth-first.
     */
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
