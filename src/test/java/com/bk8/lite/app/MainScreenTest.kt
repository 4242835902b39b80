/*
 * Tests MainActivity on Robolectric by calling its web view client, chrome client, JS bridge and
 * download listener the way WebView and the page would. Each test then checks the last loaded URL,
 * the preferences, the started intents, the dialogs and the toasts. The helpers read state that
 * the activity publishes in CommonWebView and AppConfig during start, so they are valid only after
 * startMain or start. Work against the backend is waited out with settle, while idle only moves
 * the main looper's clock.
 */
package com.bk8.lite.app

import android.Manifest
import android.app.*
import android.content.Intent
import android.content.pm.ActivityInfo
import android.hardware.biometrics.BiometricManager
import android.net.*
import android.os.*
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.webkit.*
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bk8.lite.app.api.response.*
import com.bk8.lite.app.components.CommonWebView
import com.bk8.lite.app.models.*
import com.bk8.lite.app.utils.AppConfig
import com.google.gson.Gson
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.Base64
import java.util.concurrent.*

/** MainActivity driven through its web view's clients, JS bridge and download listener, as WebView and the page do. */
class MainScreenTest : AppTest() {
    // The activity publishes its web view in CommonWebView; the !! fails if this is read before a
    // start.
    private val web: WebView get() = CommonWebView.mainWebViewData!!
    private val loaded: String get() = shadowOf(web).lastLoadedUrl
    private val domain: String get() = AppConfig.appDomain!!
    private val splash = File("stubs/backend/data/images/splash-1.png")
    // A connected Wi-Fi NetworkInfo, used to bring the connection back and to mark it as Wi-Fi for
    // image quality.
    private val wifi get() = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
        0, true, NetworkInfo.State.CONNECTED)

    /** Host: by default each frame moves the clock on, and the FAB's 50 ms snap animation then never lets idling end. */
    @Before
    fun framesOnTheClock() = ShadowChoreographer.setPaused(true)

    // Adds 100 ms of looper and network time after setup, which startMain alone does not wait for.
    private fun start(load: String? = null) = startMain(load).also { settle(100) }

    // Moves only the main looper's clock, without sleeping for network threads, so delayed posts
    // such as onCreate's navigation check run.
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    // The URL the main web view loads after a login, carrying the token in t and the demo
    // account's login id.
    private fun assertLoggedIn(token: String) =
        assertEquals("${backend.url}/external-login-success?t=$token&loginid=demo&isMobile=true&isHomePage=true", loaded)

    // Only the prefix is checked, since the main page URL carries further query parameters after
    // cName.
    private fun assertMainPage() = assertTrue(loaded, loaded.startsWith("$domain?cName=AF"))

    /** The chrome client as WebView reports the page past half loaded. */
    private fun progress() = web.webChromeClient!!.onProgressChanged(web, 60)

    // Calls the JSBridge registered on the web view with the action and data JSON shape the page
    // sends.
    private fun bridge(action: String, data: String = "{}") =
        (shadowOf(web).getJavascriptInterface("JSBridge") as JSBridge).postMessage("""{"action":"$action","data":$data}""")

    private fun storeAccount() = UserPref.write(UserPref.USERNAME, "demo").also { UserPref.write(UserPref.PASSWORD, "demo-pass") }

    // Acts as the page's window.open: onCreateWindow must accept the message, and the popup it
    // builds is read back from CommonWebView.
    private fun openPopup(): WebView {
        val message = Message.obtain(Handler(Looper.getMainLooper()))
        message.obj = web.WebViewTransport()
        assertTrue(web.webChromeClient!!.onCreateWindow(web, false, true, message))
        settle(100)
        return CommonWebView.chromeWebViewData!!
    }

    private val reloads get() = shadowOf(web).reloadInvocations

    private fun dialogMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    private fun swipe(main: MainActivity) = main.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)

    // Each load extra first opens the main page. Its target path loads only after the chrome
    // client hears the progress report.
    @Test
    fun loadExtrasOpenTheirPages() {
        mapOf("deposit" to "/myaccount/deposit", "withdraw" to "/myaccount/withdraw", "transfer" to "/myaccount/transfer",
            "promotion" to "/promotion", "myAcc" to "/myaccount/profile").forEach { (load, path) ->
            start(load)
            assertMainPage()
            progress()
            assertEquals(domain + path, loaded)
        }
    }

    @Test
    fun aPendingPathOpensItsPageAndWithoutATokenTheLogin() {
        // Without a stored token, a pending path opens the login page instead of its own.
        CommonWebView.navigatePath = "withdraw"
        start()
        progress()
        assertEquals("$domain/login", loaded)

        // With a token issued by the backend's login, the same pending path opens its own page.
        UserPref.write(UserPref.ACCESS_TOKEN, siteToken(), true)
        CommonWebView.navigatePath = "withdraw"
        start()
        progress()
        assertEquals("$domain/myaccount/withdraw", loaded)
        idle(4000) // onCreate's delayed navigation check must leave the user there
        assertEquals("$domain/myaccount/withdraw", loaded)
    }

    @Test
    fun pullToRefreshReloads() {
        val swipe = swipe(start())
        // Down at 10 and up at 500 is a 490 px pull, which must be enough to start the refresh and
        // one reload.
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_MOVE to 500f,
            MotionEvent.ACTION_UP to 500f).forEach { (action, y) ->
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50f, y, 0))
        }
        // The spinner's animation ends in View.draw, which the host never runs: Android's end call, by hand
        val spinner = (0 until swipe.childCount).map { swipe.getChildAt(it) }.single { it !== web }
        // Reflection is needed because View.onAnimationEnd is protected.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
        assertEquals(1, reloads)
        // Finishing the page load must end the refreshing state.
        web.webViewClient.onPageFinished(web, loaded)
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun backLeavesAGame() {
        val main = start()
        // Sets AppConfig.gameUrl from the backend's game launcher data, so the history's top entry
        // counts as a game.
        AppConfig.applyGameLauncherUrl(Gson().fromJson(backend.gameLauncher, GameLauncherData::class.java))
        shadowOf(web).pushEntryToHistory("$domain/slots")
        shadowOf(web).pushEntryToHistory(AppConfig.gameUrl)
        WebViewMode.webViewMode = WebViewMode.GAME_MODE
        // Pull to refresh is off in game mode; leaving the game must turn it back on and return to
        // portrait.
        swipe(main).isEnabled = false
        main.onBackPressed()
        settle(100)
        assertEquals("$domain/slots", web.url)
        assertEquals(WebViewMode.NORMAL_MODE, WebViewMode.webViewMode)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.requestedOrientation)
        assertTrue(swipe(main).isEnabled)
    }

    @Test
    fun backOrThePagesCloseWindowClosesAPopup() {
        val main = start()
        var popup = openPopup() // the page's window.open
        // Back closes an open popup before any history step; the popup is detached and
        // CommonWebView drops it.
        main.onBackPressed()
        assertNull(CommonWebView.chromeWebViewData)
        assertNull(popup.parent)

        popup = openPopup()
        // Any mode other than game must fall back to normal once the popup closes.
        WebViewMode.webViewMode = WebViewMode.LIVE_CHAT_MODE
        (shadowOf(popup).getJavascriptInterface("JSBridge") as JSBridge).closeWindow()
        settle(100)
        assertNull(CommonWebView.chromeWebViewData)
        assertNull(popup.parent)
        assertEquals(WebViewMode.NORMAL_MODE, WebViewMode.webViewMode)
    }

    @Test
    fun backGoesBackInHistoryAndExitsOnTheSecondPressAtHome() {
        val main = start()
        // mredirect-error sits between promotion and slots, so the second back must skip it and
        // land on home.
        listOf("home", "promotion", "mredirect-error", "slots").forEach { shadowOf(web).pushEntryToHistory("$domain/$it") }
        web.webViewClient.onPageFinished(web, "$domain/slots")
        main.onBackPressed()
        assertEquals("$domain/mredirect-error", web.url)
        web.webViewClient.onPageFinished(web, "$domain/mredirect-error")
        main.onBackPressed()
        assertEquals("the error page is skipped", "$domain/home", web.url)

        web.loadUrl("$domain/home")
        // With no history left, the first back only shows a toast and the second finishes the
        // activity.
        shadowOf(web).setCanGoBack(false)
        main.onBackPressed()
        assertEquals("Please Back again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun aNewCacheTimestampClearsTheCacheOnce() {
        // The server timestamp of 1000 is newer than the stored 500, so the first start clears the
        // cache and stores the current time in seconds.
        backend.config.addProperty("resetCacheTimestamp", 1000)
        SettingPref.write(SettingPref.CLEAR_CACHE_TIMESTAMP, 500)
        val before = System.currentTimeMillis() / 1000
        startMain()
        assertTrue(shadowOf(web).wasClearCacheCalled())
        val cleared = SettingPref.read(SettingPref.CLEAR_CACHE_TIMESTAMP, 0)!!
        assertTrue(cleared in before..System.currentTimeMillis() / 1000)

        // The stored time, now 100 s back, is still far above 1000, so a plain restart must not
        // clear. A 50 s resetCacheInterval is then exceeded by the 100 s gap, so the next start
        // clears.
        SettingPref.write(SettingPref.CLEAR_CACHE_TIMESTAMP, cleared - 100)
        startMain()
        assertFalse("cleared again on a later start", shadowOf(web).wasClearCacheCalled())

        backend.config.addProperty("resetCacheInterval", 50)
        startMain()
        assertTrue("the interval has passed", shadowOf(web).wasClearCacheCalled())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real bitmaps, so that JPEG quality shows in the size
    fun faviconsAreAnsweredEmptyAndImagesRecompressed() {
        startMain()
        // WebView asks on a network thread; Glide fetches the image
        fun intercept(url: String) = Executors.newSingleThreadExecutor().submit(Callable {
            web.webViewClient.shouldInterceptRequest(web, request(url))!!
        }).get(30, TimeUnit.SECONDS)
        val favicon = intercept("$domain/favicon.ico")
        assertEquals("image/png", favicon.mimeType)
        // A favicon gets a PNG mime type with no data, so WebView receives an empty response.
        assertNull(favicon.data)
        val png = intercept(backend.url + "/images/splash-1.png")
        assertEquals("image/png", png.mimeType)
        // The first four bytes are the PNG signature, so a PNG passes through as PNG.
        assertEquals("\u0089PNG", String(png.data.readBytes().copyOf(4), Charsets.ISO_8859_1))

        // The PNG's bytes are given a .jpg name, and the response must still come back as JPEG,
        // starting with FF D8.
        val jpg = File.createTempFile("shot", ".jpg").apply { deleteOnExit(); writeBytes(splash.readBytes()) }
        val mobile = intercept(Uri.fromFile(jpg).toString())
        assertEquals("image/jpeg", mobile.mimeType)
        val mobileBytes = mobile.data.readBytes()
        assertEquals("\u00FF\u00D8", String(mobileBytes.copyOf(2), Charsets.ISO_8859_1))
        // On Wi-Fi the same image is recompressed at higher quality, so its bytes must outnumber
        // the mobile result.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi)
        startMain()
        assertTrue("full quality on Wi-Fi", intercept(Uri.fromFile(jpg).toString()).data.readBytes().size > mobileBytes.size)
    }

    @Test
    fun pageActionsChangeTheLanguageShareAndOpenTheSettings() {
        startMain()
        // A language change stores the key and appends it to the app domain as its path.
        bridge("languageChanged", """{"langKey":"zh-my"}""")
        assertEquals("zh-my", SettingPref.read(SettingPref.CURRENT_LANGUAGE, null))
        assertEquals(backend.url + "/zh-my", domain)

        // The share intent's text is the message and the URL, separated by a blank line.
        bridge("shareContent", """{"msg":"Join me","url":"https://www.app.example/r/42"}""")
        val share = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("Join me\n\nhttps://www.app.example/r/42", share.getStringExtra(Intent.EXTRA_TEXT))

        bridge("openSetting")
        assertEquals(SettingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun pageActionsTurnPullToRefreshOffAndOn() {
        val swipe = swipe(start())
        // Each entry reads action|key|off value|on value. The off value must disable pull to
        // refresh, and the on value must enable it again.
        listOf("toggleSideMenu|state|\"open\"|\"close\"", "registerPageDisableRefresh|status|true|false",
            "gameListDisableRefresh|status|true|false", "toggleDialog|state|true|false"
        ).map { it.split("|") }.forEach { (action, key, off, on) ->
            bridge(action, "{\"$key\":$off}")
            settle(100)
            assertFalse(action, swipe.isEnabled)
            bridge(action, "{\"$key\":$on}")
            settle(100)
            assertTrue(action, swipe.isEnabled)
        }
    }

    @Test
    fun redirectDepositGoesFromTheRegisterPageToDeposit() {
        start()
        // The page is on register when the deposit redirect arrives: history is cleared, the main
        // page loads, and deposit opens after progress.
        web.loadUrl("$domain/register")
        bridge("redirectDeposit")
        settle(100)
        assertTrue(shadowOf(web).wasClearHistoryCalled())
        assertMainPage()
        progress()
        assertEquals("$domain/myaccount/deposit", loaded)
    }

    @Test
    fun theDeviceCredentialLogsInWithTheStoredAccount() {
        // the host reports biometrics by default
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        // A secure device without biometrics makes the auth button ask for the device credential
        // instead.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        storeAccount()
        val main = start()
        val authView = main.findViewById<View>(R.id.authViewMain).apply { visibility = View.VISIBLE }
        fun authenticate(result: Int) {
            main.findViewById<View>(R.id.authButtonContainer).performClick()
            val asked = shadowOf(main).nextStartedActivityForResult
            assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, asked.intent.action)
            shadowOf(main).receiveResult(asked.intent, result, null)
            settle(1500)
        }
        // A cancelled confirmation keeps the auth view up and stores no token; only RESULT_OK logs
        // in with the stored account.
        authenticate(Activity.RESULT_CANCELED)
        assertEquals(View.VISIBLE, authView.visibility)
        assertNull(UserPref.read(UserPref.ACCESS_TOKEN, null))

        authenticate(Activity.RESULT_OK)
        assertEquals(View.INVISIBLE, authView.visibility)
        assertLoggedIn(UserPref.read(UserPref.ACCESS_TOKEN, null)!!)
    }

    @Test
    fun theTextButtonSignsOutAndSkipsBiometrics() {
        storeAccount()
        val main = startMain()
        val authView = main.findViewById<View>(R.id.authViewMain).apply { visibility = View.VISIBLE }
        // The text button clears the stored account, sets SKIP_BIOMETRIC and hides the auth view,
        // without logging in.
        main.findViewById<View>(R.id.textButton).performClick()
        assertNull(UserPref.read(UserPref.USERNAME, null))
        assertEquals(true, UserPref.read(UserPref.SKIP_BIOMETRIC, false))
        assertEquals(View.INVISIBLE, authView.visibility)
    }

    @Test
    fun theFileChooserHandsBackTheFileThePhotoOrNothing() {
        val main = startMain()
        val got = mutableListOf<Array<Uri>?>()
        fun choose(): Intent {
            assertTrue(web.webChromeClient!!.onShowFileChooser(web, ValueCallback { got.add(it) }, null))
            val started = shadowOf(main).nextStartedActivityForResult
            // The chooser comes back under MainActivity's INPUT_FILE_REQUEST_CODE, which this test
            // expects to be 1.
            assertEquals(1, started.requestCode)
            return started.intent
        }
        val picked = Uri.parse("content://media/external/images/media/12")
        // A picked gallery item comes back as the result's data and is handed to the callback as a
        // one-element array.
        shadowOf(main).receiveResult(choose(), Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), got.last())

        // A successful result with no data means the camera was used, so the callback gets the
        // photo file made before the chooser started.
        shadowOf(main).receiveResult(choose(), Activity.RESULT_OK, null)
        val photo = got.last()!!.single()
        assertEquals("file", photo.scheme)
        assertTrue(File(photo.path!!).isFile)

        shadowOf(main).receiveResult(choose(), Activity.RESULT_CANCELED, null)
        assertNull(got.last())
        // Each chooser answers its callback exactly once, so three rounds leave three entries.
        assertEquals(3, got.size)

        // With the pictures folder replaced by a file, no photo file can be made, so a camera
        // result must yield null rather than the earlier photo.
        noPhotoFile()
        shadowOf(main).receiveResult(choose(), Activity.RESULT_OK, null)
        assertNull("an earlier photo", got.last())
    }

    @Test
    fun anApkLinkQueuesADownload() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        startMain()
        val url = "https://www.app.example/download/bk8-2.0.apk"
        // With storage permission already granted, an APK link goes straight to DownloadManager
        // and shows the start dialog.
        shadowOf(web).downloadListener.onDownloadStart(url, "UA", "", "application/vnd.android.package-archive", 1L)
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        assertEquals(Uri.parse(url), shadowOf(downloads.getRequest(0)).uri)
        assertEquals(app.getString(R.string.download_apk_start), dialogMessage())
    }

    @Test
    fun aQrImageWaitsForTheStoragePermissionThenIsSavedAndOtherFilesQueue() {
        val main = startMain()
        val png = splash.readBytes()
        // A data: URL image first asks for storage permission under request code 2, and nothing is
        // saved yet.
        shadowOf(web).downloadListener.onDownloadStart("data:image/png;base64," + Base64.getEncoder().encodeToString(png),
            "UA", "", "image/png", 0L)
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(2, asked.requestCode)
        val resolver = shadowOf(app.contentResolver)
        // Both permissions are denied (-1 is PERMISSION_DENIED), so nothing is inserted even after
        // the 1100 ms delay.
        main.onRequestPermissionsResult(2, asked.requestedPermissions, IntArray(2) { -1 })
        idle(1100)
        assertTrue("denied", resolver.insertStatements.isEmpty())

        val saved = ByteArrayOutputStream()
        resolver.setNextDatabaseIdForInserts(0)
        // Captures the stream opened at the Downloads URI the insert returns, so the written bytes
        // can be compared with the PNG.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)}/1"), saved)
        // Granting through Launch.grantAsked answers the pending request, and the image is then
        // written under its RELATIVE_PATH with the end dialog shown.
        assertTrue(Launch.grantAsked(main))
        idle(1100)
        assertEquals("Download/bk8Lite", resolver.insertStatements.single().contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertArrayEquals(png.copyOf(4), saved.toByteArray().copyOf(4))
        assertEquals(app.getString(R.string.download_qr_end), dialogMessage())

        val pdf = "$domain/files/statement-march.pdf"
        // A non-image link after the save goes to DownloadManager, and the progress dialog must be
        // dismissed.
        shadowOf(web).downloadListener.onDownloadStart(pdf, "UA", "", "application/pdf", 1L)
        idle(1100)
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(Uri.parse(pdf), shadowOf(downloads.getRequest(0)).uri)
        assertFalse("progress dialog left up", ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun lineLinksLogInRegisterLinkOrReload() {
        val token = siteToken()
        AppConfig.applyConfig(Gson().fromJson(backend.config, ConfigData::class.java), backend.country)
        // A launch link carrying a token and username stores both and loads the logged-in page
        // without any stored password.
        val link = Uri.parse("https://www.app.example/line-login?t=$token&username=demo")
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).setData(link)).setup()
        settle(1500)
        assertEquals("demo", UserPref.read(UserPref.USERNAME, null))
        assertEquals(token, UserPref.read(UserPref.ACCESS_TOKEN, null))
        assertLoggedIn(token)

        fun open(url: String) { // a link in the page
            web.loadUrl("$domain/promotion")
            assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, request("https://www.app.example/$url")))
            settle(100)
        }
        // IS_UNDEFINED values are ignored and leave the main page loaded, while a real register
        // URL is loaded exactly as given.
        open("line-login?t=IS_UNDEFINED&username=IS_UNDEFINED")
        assertMainPage()
        open("line-register?url=IS_UNDEFINED")
        assertMainPage()
        open("line-register?url=https://www.app.example/en-my/register?ref=line")
        assertEquals("https://www.app.example/en-my/register?ref=line", loaded)
        // A link link returns to the main page and shows the success toast.
        open("line-link")
        assertMainPage()
        assertEquals(app.getString(R.string.toast_success_link_line_account), ShadowToast.getTextOfLatestToast())
        // A page link marked externalLogin also returns to the main page instead of loading
        // itself.
        open("en-my/deposit?externalLogin=true")
        assertMainPage()
    }

    @Test
    fun theMainPageReloadsWhenTheConnectionComesBack() {
        startMain()
        fun connection(online: Boolean) {
            shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(if (online) wifi else null)
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            settle(100)
        }
        // The receiver starts with wasOffline false, so only an online broadcast that follows an
        // offline one reloads.
        connection(true)
        assertEquals("not on the first online broadcast", 0, reloads)
        connection(false)
        assertEquals(0, reloads)
        connection(true)
        assertEquals(1, reloads)
    }
}
