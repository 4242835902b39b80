package com.bk8.lite.app

import android.animation.ValueAnimator
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import androidx.core.content.FileProvider
import com.bk8.lite.app.api.response.ConfigData
import com.bk8.lite.app.components.CommonWebView
import com.bk8.lite.app.models.SettingPref
import com.bk8.lite.app.models.UserPref
import com.bk8.lite.app.models.WebViewMode
import com.bk8.lite.app.utils.AppConfig
import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import sitebackend.SiteBackend
import java.io.File
import java.time.Duration

/**
 * The app against one backend stand-in for the whole run (RetrofitClient keeps its first base URL),
 * with the stand-in's data, the preferences and the app's process-wide state fresh for each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        // The popup takes any link containing "404" for a missing page: the port must not hold it
        val backend: SiteBackend by lazy {
            generateSequence { SiteBackend().start() }.first { !it.url.contains("404") || run { it.stop(); false } }
        }
        private val original by lazy { backend.config.deepCopy() }
        private val originalAccounts by lazy { backend.accounts.deepCopy() }
    }

    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshState() {
        original.entrySet().forEach { backend.config.add(it.key, it.value.deepCopy()) }
        originalAccounts.entrySet().forEach { backend.accounts.add(it.key, it.value.deepCopy()) }
        // OneSignal's SDK keeps background loopers spinning under Robolectric: the tests' config names no app
        backend.config.remove("one-signal")
        // The floating button restarts its snap animation every 50 ms: animations end at once, frames at 60 Hz
        ValueAnimator.setDurationScale(0f)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        firebase("""{"app-domain-sp2": "${backend.url}", "rotate-domain": {"MY": ["${backend.url}"]}}""")
        UserPref.init(app)
        SettingPref.init(app)
        UserPref.clearAll()
        SettingPref.clearAll()
        WebViewMode.init()
        CommonWebView.navigatePath = null
        CommonWebView.chromeWebViewData = null
        CommonWebView.downloadUrl = null
        Launch.pointSplashHostAt(backend, app)
        // FileProvider keeps the roots of the first test's files for the whole run; each test has its own
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Points the Firebase database stand-in at this tree. */
    fun firebase(json: String) {
        val file = File.createTempFile("firebase", ".json")
        file.deleteOnExit()
        file.writeText(json)
        System.setProperty("firebase.database.file", file.path)
    }

    /** The config as the start-up applies it, then MainActivity as SplashAdsActivity starts it. */
    fun startMain(load: String? = null): MainActivity {
        AppConfig.setAppDomain(backend.url)
        AppConfig.applyConfig(Gson().fromJson(backend.config, ConfigData::class.java), backend.country)
        val intent = android.content.Intent(app, MainActivity::class.java)
        if (load != null) intent.putExtra("load", load)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** A token the backend stand-in issued to the demo account, as the site's login page gets it. */
    fun siteToken(): String {
        val body = """{"username":"demo","password":"demo-pass"}""".toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url(backend.url + "/cashmarket/api/public/portal-authenticate-simplify").post(body).build()
        return OkHttpClient().newCall(request).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject["idToken"].asString }
    }

    /** A request for this URL, as WebView hands it to its client. */
    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The pictures folder is a file: no photo file can be made for the camera. */
    fun noPhotoFile() = app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)!!.run { deleteRecursively(); writeText("") }

    /** Runs the main looper, and gives the network threads time, for a while. */
    fun settle(millis: Long = 1500) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }
}
