/*
 * Robolectric tests of the launch path from SplashActivity through SplashAdsActivity to
 * MainActivity. The splash is expected to store country, language, domain and splash URLs from the
 * backend's config, to handle required and optional updates, to rotate through domains from the
 * database tree and to keep an affiliate id from a deep link. The ads screen is expected to show
 * image or video ads with a skip countdown and to start MainActivity exactly once, or not at all
 * after back. Steps are awaited with Launch.runUntil and advanced with Launch.next.
 */
package com.bk8.lite.app

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.VideoView
import com.bk8.lite.app.models.SettingPref
import com.bk8.lite.app.utils.AppConfig
import com.google.gson.JsonObject
import com.synnapps.carouselview.CarouselView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class StartUpTest : AppTest() {

    /**
     * Writes the same version for android and ios under the given config key.
     */
    private fun version(key: String, android: String) =
        backend.config.add(key, JsonObject().apply { addProperty("android", android); addProperty("ios", android) })

    private fun splashUntilAsked(intent: Intent? = null): SplashActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Only the deep link's data is copied onto the launcher intent; the other fields of the
        // given intent are dropped.
        intent?.data?.let { launch.data = it }
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        Launch.runUntil { Launch.grantAsked(splash) }
        return splash
    }

    /** SplashAdsActivity showing these of the backend's images, once the first is up and counting down. */
    private fun adsShowing(vararg images: String) = run {
        AppConfig.splashUrls = images.map { "https://www.app.example/images/$it" }
        // The controller is returned, not the activity, so a test can still drive the lifecycle,
        // as the back test does with pause, stop and destroy.
        Robolectric.buildActivity(SplashAdsActivity::class.java).setup().also { ads ->
            Launch.runUntil { ads.get().findViewById<Button>(R.id.skipButton).visibility == View.VISIBLE }
        }
    }

    /**
     * nextStartedActivity removes the intent it returns, so after one true result a later check
     * sees only a second start.
     */
    private fun mainStarted() = shadowOf(app).nextStartedActivity?.component?.className == MainActivity::class.java.name

    private fun latestDialog(): AlertDialog {
        Launch.runUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun launcherRunsThroughConfigAndAdsToTheDomainPage() {
        val splash = splashUntilAsked()
        assertEquals("MY", SettingPref.read(SettingPref.COUNTRY, null))
        assertEquals("en-my", SettingPref.read(SettingPref.DEFAULT_LANGUAGE, null))
        assertEquals(backend.url, SettingPref.read(SettingPref.APP_DOMAIN_URL, null))
        assertEquals(listOf("https://www.app.example/images/splash-1.png", "https://www.app.example/images/splash-2.png"), AppConfig.splashUrls)

        val ads = Launch.next(splash, SplashAdsActivity::class.java)
        assertEquals(2, ads.findViewById<CarouselView>(R.id.carouselView).pageCount)
        val skip = ads.findViewById<Button>(R.id.skipButton)
        Launch.runUntil { skip.visibility == View.VISIBLE }
        // The skip label counts down from at most 3 seconds, so any of "3s Skip", "2s Skip" or "1s
        // Skip" is accepted.
        assertTrue(skip.text.toString(), skip.text.matches(Regex("[1-3]s Skip")))
        // Expected game URL with token 0 and language en.
        assertEquals("https://games.app.example/launch?token=0&lang=en", AppConfig.gameUrl)

        val main = Launch.next(ads, MainActivity::class.java)
        val url = shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        // The main page path uses the stored language, en-my, and carries cName=AF when no
        // affiliate id is present.
        assertTrue(url, url.startsWith(backend.url + "/en-my?cName=AF"))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, main.findViewById<WebView>(R.id.webView).settings.mixedContentMode)
    }

    @Test
    fun theCountdownRunsOnceThroughAllTheAdsThenTheMainScreenStartsOnce() {
        adsShowing("splash-1.png", "splash-2.png", "splash-1.png") // 6 s, the first second counted
        val shown = SystemClock.uptimeMillis()
        Launch.runUntil { mainStarted() }
        // The 700 ms tolerance allows for the looper's steps; a countdown that restarted for each
        // newly loaded image would run well past 5 s.
        assertEquals(5000.0, (SystemClock.uptimeMillis() - shown).toDouble(), 700.0) // the next ads' images restart nothing

        adsShowing("splash-1.png", "missing.png") // the second ad fails to load
        Launch.runUntil { mainStarted() }
        settle(3000)
        // The first start was consumed by mainStarted, so null here means the failed image did not
        // trigger a second start in the next 3 s.
        assertNull("started again", shadowOf(app).nextStartedActivity)
    }

    @Test
    fun backDuringTheCountdownLeavesWithoutTheMainScreen() {
        val ads = adsShowing("splash-1.png", "splash-2.png")
        ads.get().onBackPressed()
        // The activity is torn down after back, and 3 s later nothing may have been started.
        ads.pause().stop().destroy()
        settle(3000)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun affiliateLinkIsStoredAndLoadedWithTheMainPage() {
        val splash = splashUntilAsked(Intent().setData(Uri.parse("https://link.example/open?affid=AFF42")))
        assertEquals("AFF42", SettingPref.read(SettingPref.AFFILIATE_ID, null))
        val main = Launch.next(Launch.next(splash, SplashAdsActivity::class.java), MainActivity::class.java)
        // With an affiliate id, the main page carries affid in place of cName=AF.
        assertEquals(backend.url + "/en-my?affid=AFF42", shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun belowTheMinimumVersionTheUpdateCannotBePutOff() {
        // A minimum version of 2.0.0, above the app's own version, forces the update: the dialog
        // cannot be cancelled and has no negative button.
        version("min-version-platform", "2.0.0")
        version("latest-version-platform", "2.0.0")
        val splash = splashUntilAsked()
        val dialog = latestDialog()
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(100)
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        // Confirming must enqueue exactly one download of the configured APK URL.
        assertEquals(Uri.parse("https://www.app.example/download/bk8.apk"), downloads.getRequest(0).let { shadowOf(it).uri })

        // The completion broadcast must lead to the install dialog while the splash stays open.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        settle(200)
        assertEquals(app.getString(R.string.install_request_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertFalse(splash.isFinishing)
    }

    @Test
    fun belowTheLatestVersionLaterStoresTheTimeAndGoesOn() {
        // Only the latest version is raised, so the update is optional and the negative button
        // reads Later.
        version("latest-version-platform", "1.2.0")
        val splash = splashUntilAsked()
        val dialog = latestDialog()
        assertEquals(app.getString(R.string.later), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle(100)
        // Later must store a positive check timestamp and let the splash go on to the ads.
        assertTrue(SettingPref.read(SettingPref.LAST_CHECKED_VERSION_TIMESTAMP, 0)!! > 0)
        Launch.next(splash, SplashAdsActivity::class.java)
    }

    @Test
    fun aFailingDomainRotatesToTheNextOne() {
        // Nothing is expected to answer on localhost ports 1 and 2, so the primary domain and the
        // first MY rotation entry fail and the backend's URL, the second entry, must be stored.
        firebase("""{"app-domain-sp2": "http://localhost:1", "rotate-domain": {"MY": ["http://localhost:2", "${backend.url}"]}}""")
        val splash = splashUntilAsked()
        assertEquals(backend.url, SettingPref.read(SettingPref.APP_DOMAIN_URL, null))
        Launch.next(splash, SplashAdsActivity::class.java)
    }

    @Test
    fun whenEveryDomainFailsTheServerErrorShows() {
        // Every domain fails, including the TH list, so the splash must end on the server error
        // dialog.
        firebase("""{"app-domain-sp2": "http://localhost:1", "rotate-domain": {"MY": ["http://localhost:2"], "TH": ["http://localhost:3"]}}""")
        Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        assertEquals(app.getString(R.string.server_error), shadowOf(latestDialog()).message.toString())
    }

    @Test
    fun anMp4AdPlaysInTheVideoView() {
        // The uppercase .MP4 extension must still be recognised as a video ad.
        AppConfig.splashUrls = listOf("https://www.app.example/ads/intro.MP4", "https://www.app.example/images/splash-1.png")
        val ads = Robolectric.buildActivity(SplashAdsActivity::class.java).setup().get()
        val video = shadowOf(ads.findViewById<VideoView>(R.id.videoView))
        assertEquals("https://www.app.example/ads/intro.MP4", video.videoURIString)

        // Robolectric plays no video, so the prepared callback is fired by hand; it must show the
        // skip button and let the flow reach MainActivity.
        video.onPreparedListener.onPrepared(null)
        settle(200)
        assertEquals(View.VISIBLE, ads.findViewById<Button>(R.id.skipButton).visibility)
        Launch.next(ads, MainActivity::class.java)
    }
}
