package com.bk8.lite.app

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.webkit.WebView
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import sitebackend.SiteBackend
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The README's start command: the site's backend stand-in on loopback, then the app from its
 * launcher intent under Robolectric, with the user granting what it asks for, through
 * SplashAdsActivity to MainActivity. It prints each screen and the URL the main web view loads, and
 * saves a screenshot of each screen in target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-mdpi")
class StartApp {
    @Test
    fun start() {
        val backend = SiteBackend().start(Integer.getInteger("backend.port", 18089))
        try {
            val app = RuntimeEnvironment.getApplication()
            Launch.pointSplashHostAt(backend, app)
            val splash = Launch.fromLauncher(app)
            screen(splash)
            Launch.runUntil { Launch.grantAsked(splash) || splash.isFinishing }
            val ads = Launch.next(splash, SplashAdsActivity::class.java)
            Launch.runUntil { ads.findViewById<android.view.View>(R.id.skipButton).visibility == android.view.View.VISIBLE }
            screen(ads)
            val main = Launch.next(ads, MainActivity::class.java, 30_000)
            screen(main)
            println("Main page: " + shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        } finally {
            backend.stop()
        }
    }

    private fun screen(activity: Activity) {
        println("Screen: " + activity.javaClass.simpleName)
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/${activity.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }
}

/**
 * How the start command, and the tests after it, drive the app as Android and its user would.
 */
object Launch {
    fun pointSplashHostAt(backend: SiteBackend, app: Application) {
        try {
            Picasso.setSingletonInstance(Picasso.Builder(app).downloader(OkHttp3Downloader(backend.siteHostClient)).build())
        } catch (alreadySet: IllegalStateException) {
        }
    }

    fun fromLauncher(app: Application): SplashActivity =
        Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
            .setup().get()

    /** Runs the main looper, and gives the network threads time, until the condition holds. */
    fun runUntil(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    private var answered: Any? = null

    /** The user's part: grants the permissions the activity last asked for, once a request. */
    fun grantAsked(activity: Activity): Boolean {
        val asked = shadowOf(activity).lastRequestedPermission
        if (asked == null || asked === answered) return false
        answered = asked
        shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        return true
    }

    /** The activity that `from` starts next, created and resumed. */
    fun <T : Activity> next(from: Activity, type: Class<T>, timeoutMillis: Long = 15_000): T {
        var started: android.content.Intent? = null
        runUntil(timeoutMillis) {
            started = shadowOf(from.application).nextStartedActivity
            started?.component?.className == type.name
        }
        return Robolectric.buildActivity(type, started).setup().get()
    }
}
