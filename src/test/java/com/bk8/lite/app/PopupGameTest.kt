/*
 * Drives MainActivity under Robolectric through the paths a page's window.open popup can take: the
 * test fakes the chrome client's onCreateWindow, follows a link in the returned web view, then
 * checks where it ended up. The outcome can be another app started, a toast or alert shown, the
 * main web view loaded, the popup kept or a download queued. A second group starts a game through
 * a popup link, opens the floating button's menu with taps sent through the window, and checks the
 * deposit and transfer dialogs, the back and home options, snapping to the edges and the login
 * fallbacks. State is shared through AppConfig, WebViewMode, CommonWebView and UserPref, so each
 * test keeps an order: preferences before start(), start() before popup(), and a game before the
 * menu.
 */
package com.bk8.lite.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bk8.lite.app.api.response.GameLauncherData
import com.bk8.lite.app.components.CommonWebView
import com.bk8.lite.app.components.FAB
import com.bk8.lite.app.models.UserPref
import com.bk8.lite.app.models.WebViewMode
import com.bk8.lite.app.utils.AppConfig
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.math.abs

/**
 * The qualifiers fix the screen at 360 by 720 dp at mdpi, where one dp is one pixel, so the drag
 * test's edge and centre checks work with a known width.
 */
@Config(qualifiers = "w360dp-h720dp-mdpi")
class PopupGameTest : AppTest() {
    /**
     * Set by start(); stopSessionTimer checks isInitialized because some tests fail or finish
     * before launching it.
     */
    private lateinit var main: MainActivity
    /**
     * These are getters, not stored views: each access looks the view up again in whatever main
     * currently holds.
     */
    private val web get() = main.findViewById<WebView>(R.id.webView)
    private val fab get() = main.findViewById<FAB>(R.id.fab)
    private val swipe get() = main.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
    private val box get() = main.findViewById<View>(R.id.fab2Container)
    private val domain get() = AppConfig.appDomain!!
    private val mode get() = WebViewMode.webViewMode
    /**
     * A launcher link on the API domain, which setUp's launcher config lets the app recognise;
     * following it in a popup is expected to load it into the main web view in game mode.
     */
    private val gameLink get() = "${AppConfig.apiDomain}/game_launcher?token=1&gameId=7"

    @Before
    fun setUp() {
        // Loads the game launcher config from the fake backend's JSON before any activity starts,
        // so gameLink counts as a game from the first test step.
        AppConfig.applyGameLauncherUrl(Gson().fromJson(backend.gameLauncher, GameLauncherData::class.java))
        // The button snaps every 50 ms, so an animation always runs: frames must wait for the clock
        ShadowChoreographer.setPaused(true)
    }

    @After
    fun stopSessionTimer() { if (::main.isInitialized) main.cancelTokenTimer() }

    /**
     * Launches MainActivity, then runs 300 ms of the paused clock so its first layout and posted
     * work run before any assertion.
     */
    private fun start() { main = startMain(); settle(300) }

    /**
     * Stores a site token as the access token; callers run it before start() so the activity
     * starts signed in.
     */
    private fun signedIn() = UserPref.write(UserPref.ACCESS_TOKEN, siteToken())

    /** A page's window.open, as WebView hands it to the main web view's chrome client. */
    private fun popup(): WebView {
        val transport = web.WebViewTransport()
        // The message carries the transport as WebView would; the client puts its popup into
        // transport.webView, and that popup must also be the one CommonWebView.chromeWebViewData
        // tracks as open.
        web.webChromeClient!!.onCreateWindow(web, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        assertSame(CommonWebView.chromeWebViewData, transport.webView)
        return transport.webView
    }

    /** A link followed in this web view, as WebView asks its client. */
    private fun WebView.go(url: String) = webViewClient.shouldOverrideUrlLoading(this, request(url)).also { settle(200) }

    /** Follows a link in a new popup and asserts that the popup itself loads nothing. */
    private fun handledOutside(url: String) = popup().also {
        // true means the client took the link itself; a null lastLoadedUrl shows that nothing was
        // loaded into the popup.
        assertTrue(it.webViewClient.shouldOverrideUrlLoading(it, request(url)))
        assertNull("loaded in the popup", shadowOf(it).lastLoadedUrl)
        settle(200)
    }

    /**
     * A closed popup is cleared from CommonWebView.chromeWebViewData and detached from its parent
     * view.
     */
    private fun closed(popup: WebView) {
        assertNull(CommonWebView.chromeWebViewData)
        assertNull(popup.parent)
    }

    /** A popup link that leaves the app: another app starts, the popup closes. */
    private fun leaves(url: String, action: String = Intent.ACTION_VIEW) {
        val popup = popup()
        assertTrue(popup.go(url))
        // nextStartedActivity takes the next intent started through the application; its data is
        // compared after Uri.decode, so an encoded form of the url still matches.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(action, intent.action)
        assertEquals(url, Uri.decode(intent.dataString))
        closed(popup)
    }

    /**
     * Opens a popup and follows gameLink in it; the tests expect this to load the game in the main
     * page in game mode.
     */
    private fun game() = popup().go(gameLink)

    private fun startGame() { start(); game() }

    /**
     * Sends the event straight to the button view rather than through the window; a drag needs
     * down, move and up in that order.
     */
    private fun touch(action: Int, x: Float, y: Float) =
        main.findViewById<View>(R.id.mainFab2).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /** A tap as a device delivers it: through the window, at a point or at the middle of a view's drawn part. */
    private fun tapAt(x: Float, y: Float) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        .forEach { main.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, y, 0)) }

    /**
     * The assertion fails if the view is not drawn on screen, so a tap never lands on a hidden
     * view; its centre goes to tapAt as the point of the tap.
     */
    private fun tap(view: View) = Rect().let { assertTrue(view.getGlobalVisibleRect(it)); tapAt(it.exactCenterX(), it.exactCenterY()) }

    private fun menu() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the button measures its options a second after start
        tap(main.findViewById(R.id.mainFab2))
        // 400 ms of frames lets the menu finish opening before isMenuOpened is checked.
        settle(400)
        assertTrue(fab.isMenuOpened)
    }

    /**
     * The options are the container's children tagged with an Int, so the button and other
     * children are left out; option(index) depends on the order that remains.
     */
    private fun options() = (box as android.view.ViewGroup).let { box -> (0 until box.childCount).map { box.getChildAt(it) }.filter { it.tag is Int } }

    /** Opens the menu and clicks an option: 0 deposit, 1 transfer, 2 back, 3 home. */
    private fun option(index: Int) {
        menu()
        tap(options()[index])
        settle(300)
    }

    private fun storedAccount() {
        UserPref.write(UserPref.USERNAME, "demo")
        UserPref.write(UserPref.PASSWORD, "demo-pass")
    }

    private fun assertLoggedInAgain() {
        // Waits until the main web view loads the external login page. The token read next is the
        // one that login stored, and the URL must carry it with the stored username.
        Launch.runUntil { shadowOf(web).lastLoadedUrl.contains("external-login-success") }
        val token = UserPref.read(UserPref.ACCESS_TOKEN, null)
        assertEquals("${AppConfig.apiDomain}/external-login-success?t=$token&loginid=demo&isMobile=true&isHomePage=true",
            shadowOf(web).lastLoadedUrl)
    }

    private fun assertDialog(category: String, title: Int) {
        // The fragment's Category argument picks the account page: "deposit" must load
        // /myaccount/deposit in the small web view and set the matching toolbar title.
        assertEquals(category, dialog().requireArguments().getString("Category"))
        assertEquals(WebViewMode.DIALOG_MODE, mode)
        val view = dialog().requireView()
        assertEquals("${AppConfig.apiDomain}/myaccount/$category", shadowOf(view.findViewById<WebView>(R.id.smallWebView)).lastLoadedUrl)
        assertEquals(app.getString(title), view.findViewById<TextView>(R.id.toolbarTitle).text.toString())
    }

    private fun assertDismissed() {
        settle(200)
        // Dismissal removes the fragment tagged "tag" and returns the mode to game mode, not to
        // normal mode, since the game still runs under the dialog.
        assertNull(main.supportFragmentManager.findFragmentByTag("tag"))
        assertEquals(WebViewMode.GAME_MODE, mode)
    }

    /**
     * Signs in, starts a game and opens the deposit dialog, then returns the dialog's web view for
     * tests that act inside it.
     */
    private fun depositDialog(): WebView {
        signedIn()
        startGame()
        option(0)
        return dialog().requireView().findViewById(R.id.smallWebView)
    }

    /**
     * Shadow of the most recently shown AlertDialog, which the tests read for its title or
     * message.
     */
    private fun alert() = shadowOf(ShadowAlertDialog.getLatestAlertDialog())

    private fun dialog(): FullscreenDialog = main.supportFragmentManager.findFragmentByTag("tag") as FullscreenDialog

    @Test
    fun windowOpenShowsAPopupOnTheMainPageUntilWindowClose() {
        start()
        val popup = popup()
        // The popup is added as a child of the main web view, and pull to refresh is off while it
        // shows.
        assertSame(web, popup.parent)
        assertFalse(swipe.isEnabled)
        // A page that finishes on the live chat host switches the app to live chat mode.
        popup.webViewClient.onPageFinished(popup, "https://direct.lc.chat/chat")
        assertEquals(WebViewMode.LIVE_CHAT_MODE, mode)

        // The page's window.close: after settling, the popup is gone, and pull to refresh and
        // normal mode come back.
        popup.webChromeClient!!.onCloseWindow(popup)
        settle(200)
        closed(popup)
        assertTrue(swipe.isEnabled)
        assertEquals(WebViewMode.NORMAL_MODE, mode)
    }

    @Test
    fun mailAndShareLinksGoToOtherAppsAndClose() {
        start()
        // A mailto link must start ACTION_SENDTO, and a share link the default ACTION_VIEW.
        leaves("mailto:help@site.example", Intent.ACTION_SENDTO)
        leaves("https://t.me/share/url?url=x")
    }

    @Test
    fun aMailLinkWithoutAMailAppToasts() {
        start()
        // checkActivities(true) makes startActivity fail when no activity resolves the intent, so
        // the app takes its not-installed path and shows the toast.
        shadowOf(app).checkActivities(true)
        val popup = popup()
        assertTrue(popup.go("mailto:help@site.example"))
        assertEquals(app.getString(R.string.toast_app_not_install), ShadowToast.getTextOfLatestToast())
        closed(popup)
        ShadowToast.reset()
        // The same link in the main web view goes the same way: it is handled and the same toast
        // shows.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, request("mailto:help@site.example")))
        assertEquals(app.getString(R.string.toast_app_not_install), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPromotionStaysInThePopupWithoutPullToRefresh() {
        start()
        val popup = popup()
        // false lets the popup load the promotion itself; the popup stays open as the tracked one,
        // and the promo flag is set.
        assertFalse(popup.go("$domain/promotion/welcome"))
        assertTrue(main.isPromoPopUp)
        assertFalse(swipe.isEnabled)
        assertSame(popup, CommonWebView.chromeWebViewData)
    }

    @Test
    fun aPaymentRedirectShowsTheDepositBarUntilItsBackButton() {
        start()
        val popup = popup()
        // The client returns true but loads the redirect into the popup itself, which then brings
        // up the toolbar titled deposit.
        assertTrue(popup.go("$domain/redirect?bank=9"))
        assertEquals("$domain/redirect?bank=9", shadowOf(popup).lastLoadedUrl)
        val bar = main.findViewById<View>(R.id.mainToolbar)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(app.getString(R.string.deposit), main.findViewById<TextView>(R.id.mainToolbarTitle).text.toString())

        main.findViewById<View>(R.id.toolbarBack).performClick()
        settle(200)
        assertEquals(View.GONE, bar.visibility)
        closed(popup)

        // the back key closes the next payment popup and does nothing more; the key after it acts as before
        val page = shadowOf(web).lastLoadedUrl
        val again = popup()
        again.go("$domain/redirect?bank=9")
        main.onBackPressed()
        settle(200)
        assertEquals(View.GONE, bar.visibility)
        closed(again)
        // The main page has not changed and the activity stays open; only the second back key
        // finishes it.
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun anApkAsksForStorageThenDownloads() {
        start()
        // Counts DownloadManager requests across both apk links.
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        val asking = popup()
        assertFalse(asking.go("https://www.app.example/download/bk8.apk"))
        // Without storage permission the link asks for it with request code 2 and the popup
        // closes; granting it then queues the first download.
        assertEquals(2, shadowOf(main).lastRequestedPermission.requestCode)
        closed(asking)
        Launch.grantAsked(main)
        settle(200)
        assertEquals(1, downloads.requestCount)

        // The permission is now held, so the next apk is queued at once with no new request.
        assertFalse(popup().go("https://www.app.example/download/bk8-2.apk"))
        assertEquals(2, downloads.requestCount)
    }

    @Test
    fun liveChatAndLiveTvOpenOutsideTheApp() {
        start()
        // Both links open outside through ACTION_VIEW, and each popup closes.
        leaves("https://direct.lc.chat/123/")
        leaves("$domain/pages/livetv-match/99")
    }

    @Test
    fun aSportsLinkLoadsIntoTheMainPage() {
        start()
        val popup = popup()
        // A sports link is loaded into the main web view, and the popup closes.
        assertTrue(popup.go("$domain/sports-rnr?sport=1"))
        assertEquals("$domain/sports-rnr?sport=1", shadowOf(web).lastLoadedUrl)
        closed(popup)
    }

    @Test
    fun aGameLinkRunsInTheMainPageInGameMode() {
        start()
        val popup = popup()
        // The game link loads in the main web view, switches to game mode, shows the button and
        // leaves pull to refresh off.
        assertTrue(popup.go(gameLink))
        assertEquals(WebViewMode.GAME_MODE, mode)
        assertEquals(View.VISIBLE, fab.visibility)
        assertEquals(gameLink, shadowOf(web).lastLoadedUrl)
        closed(popup)
        assertFalse(swipe.isEnabled)
    }

    @Test
    fun browserIntentUrlsOpenOutsideOrToastWithoutAnApp() {
        start()
        leaves("https://www.youtube.com/watch?v=1")

        // From here no activity resolves, so a second link of the same kind ends in the
        // not-installed toast instead.
        shadowOf(app).checkActivities(true)
        val none = popup()
        assertTrue(none.go("https://www.youtube.com/watch?v=2"))
        assertEquals(app.getString(R.string.toast_app_not_install), ShadowToast.getTextOfLatestToast())
        closed(none)
    }

    @Test
    fun anAppIntentUrlLaunchesTheInstalledApp() {
        start()
        // An installed app with only a launcher activity: a link in its custom scheme must start
        // that launcher component.
        val wechat = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
        shadowOf(app.packageManager).addActivityIfNotPresent(wechat)
        shadowOf(app.packageManager).addIntentFilterForActivity(wechat,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        closed(handledOutside("weixin://dl/chat"))
        assertEquals(wechat, shadowOf(app).nextStartedActivity.component)

        // an intent link that the app takes: one app started for one link, its fallback not loaded
        shadowOf(app.packageManager).addIntentFilterForActivity(wechat, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("weixin") })
        // Adding "intent:" to appIntentUrls makes the client treat intent links as app links.
        AppConfig.appIntentUrls = AppConfig.appIntentUrls!! + "intent:"
        // The intent link's scheme and path become the started intent's data, the browser fallback
        // url is not loaded, and the next null check proves only one activity started.
        closed(handledOutside("intent://dl/chat#Intent;scheme=weixin;package=com.tencent.mm;S.browser_fallback_url=https%3A%2F%2Fweixin.example%2Fdl;end"))
        assertEquals("weixin://dl/chat", shadowOf(app).nextStartedActivity.dataString)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aTelLinkDials() {
        start()
        leaves("tel:+60123456789", Intent.ACTION_DIAL)
    }

    @Test
    fun notFoundAndIosDownloadsShowAnAlert() {
        start()
        val missing = popup()
        // A 404 page brings up an alert titled as unable to download; an itms-services link brings
        // up an alert whose message says the download is for iOS only.
        assertTrue(missing.go("https://www.site.example/404"))
        assertEquals(app.getString(R.string.toast_unable_download), alert().title)
        closed(missing)
        val ios = popup()
        assertTrue(ios.go("itms-services://?action=download-manifest&url=x"))
        assertEquals(app.getString(R.string.toast_download_only_for_ios), alert().message)
        closed(ios)
    }

    @Test
    fun theSitesOtherDomainsOpenOnTheAppDomain() {
        start()
        // A link on another of the site's domains is taken outside the popup and loaded in the
        // main web view on the app domain, keeping the same path.
        closed(handledOutside("https://www.site-mirror.example/slots/pg-soft"))
        assertEquals("$domain/slots/pg-soft", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun reachingTheLoginPageLogsInAgainWithTheStoredAccount() {
        storedAccount()
        start()
        val popup = popup()
        // A popup that finishes on /login makes the app log in again with the stored username and
        // password.
        popup.webViewClient.onPageFinished(popup, "$domain/login")
        assertLoggedInAgain()
        closed(popup)
    }

    @Test
    fun touchingThePopupClosesTheMenuButReachesThePage() {
        startGame()
        val popup = popup()
        menu()
        // The popup's touch listener closes the menu but returns false, so the touch still reaches
        // the page.
        assertFalse(shadowOf(popup).onTouchListener.onTouch(popup, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0)))
        assertFalse(fab.isMenuOpened)
    }

    @Test
    fun depositWithATokenOpensTheDialogUntilItsCloseButton() {
        signedIn()
        startGame()
        option(0)
        assertDialog("deposit", R.string.deposit)
        // The dialog's close button dismisses it.
        dialog().requireView().findViewById<View>(R.id.fullscreen_dialog_close).performClick()
        assertDismissed()
    }

    @Test
    fun transferWithATokenOpensTheDialogUntilTheBackKey() {
        signedIn()
        startGame()
        option(1)
        assertDialog("transfer", R.string.transfer)
        // dispatchKeyEvent returns true for the back key, meaning the dialog handled it and
        // dismissed itself.
        assertTrue(dialog().requireDialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertDismissed()
    }

    @Test
    fun depositChecksTheTokenAndAnExpiredOneNamesTheDepositForTheNextLogin() {
        start()
        // The timer is cancelled so the token stays unchecked until deposit checks it; an expired
        // token ends with navigatePath set to the deposit page for the next login.
        main.cancelTokenTimer()
        main.access.token = "expired" // a token the session timer has not checked yet
        game()
        option(0)
        Launch.runUntil { CommonWebView.navigatePath == main.PAGE_DEPOSIT }
    }

    @Test
    fun closingTheMainScreenStopsTheButtonsSnapAndSensor() {
        start()
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        // A second MainActivity is built so its teardown can be followed apart from main.
        val screen = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        settle(100) // its window's first frame: the button is on screen
        // While that screen runs, one accelerometer listener is registered.
        assertEquals(1, sensors.listeners.size)
        screen.pause().stop().destroy()
        settle(100) // the window's views leave it, and a snap under way ends
        assertTrue(sensors.listeners.isEmpty())
        // The container is moved after destroy; if a snap still ran, the 300 ms below would move
        // it off 100.
        val box = screen.get().findViewById<View>(R.id.fab2Container).apply { x = 100f }
        settle(300)
        assertEquals("snapped after the screen closed", 100f, box.x)
    }

    @Test
    fun depositWithoutATokenAsksToLogInAndOkLeavesTheGame() {
        startGame()
        option(0)
        assertEquals(app.getString(R.string.login_alert), alert().title)
        assertNull(main.supportFragmentManager.findFragmentByTag("tag"))

        // The negative button leaves the game: normal mode comes back and the button is hidden.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle(100)
        assertEquals(WebViewMode.NORMAL_MODE, mode)
        assertEquals(View.INVISIBLE, fab.visibility)
    }

    @Test
    fun transferWithoutATokenLogsInAgainWhenKeptLoggedIn() {
        storedAccount()
        // With a stored account and keep-logged-in set, transfer without a token logs in again.
        UserPref.write(UserPref.KEEP_LOGGED_IN, true)
        startGame()
        option(1)
        assertLoggedInAgain()
    }

    @Test
    fun theBackOptionLeavesTheGameForThePageBefore() {
        start()
        val page = shadowOf(web).lastLoadedUrl
        shadowOf(web).pushEntryToHistory(page) // the pages WebView went through
        game()
        shadowOf(web).pushEntryToHistory(gameLink)
        // The back option returns to the earlier history entry, normal mode and portrait
        // orientation, and hides the button.
        option(2)
        assertEquals(page, web.url)
        assertEquals(WebViewMode.NORMAL_MODE, mode)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.requestedOrientation)
        assertEquals(View.INVISIBLE, fab.visibility)
    }

    @Test
    fun theHomeOptionLoadsTheHomePage() {
        startGame()
        option(3)
        // Only the prefix is checked: the home page on the app domain with its cName query.
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("$domain?cName=AF"))
        assertEquals(WebViewMode.NORMAL_MODE, mode)
        assertEquals(View.INVISIBLE, fab.visibility)
    }

    @Test
    fun draggingTheButtonSnapsItToTheNearestEdgeWhereTheMenuOpensBesideIt() {
        startGame()
        // Display width in pixels, which at mdpi is 360.
        val screen = main.windowManager.defaultDisplay.width
        val button = main.findViewById<View>(R.id.mainFab2)
        var reached = false
        // the page's column (the web view has no size under Robolectric, and pull to refresh is off in game mode)
        (swipe.parent as View).setOnTouchListener { _, _ -> reached = true; false }
        // Two drags: a release 10 px right of centre snaps to the right edge, and 10 px left snaps
        // to 0. At a width of 360, releasing at 190 gives 360 and releasing at 170 gives 0.
        for ((to, edge) in listOf(screen / 2f + 10 to screen, screen / 2f - 10 to 0)) {
            // Presses at the container's horizontal centre, then lets 200 ms of clock pass before
            // the move.
            touch(MotionEvent.ACTION_DOWN, box.x + box.width / 2, 300f)
            settle(200)
            touch(MotionEvent.ACTION_MOVE, to, 300f)
            touch(MotionEvent.ACTION_UP, to, 300f)
            repeat(100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) } // frame by frame: frames wait for the clock
            val at = IntArray(2).also { button.getLocationInWindow(it) }
            // The centre is the left position in the window plus half the width, within 1 px; at
            // an edge of 360, the left is 360 minus half the width.
            assertEquals(edge.toFloat(), at[0] + button.width / 2f, 1f) // half the button off screen

            // the container's empty corner on screen lets a touch through to the page beneath
            reached = false
            // Taps 5 px in from the snapped edge and 5 px below the container's top; the page
            // column's listener must receive the tap there.
            tapAt(if (edge == 0) 5f else screen - 5f, IntArray(2).also { box.getLocationInWindow(it) }[1] + 5f)
            assertTrue(reached)

            menu() // the options open beside the button, on screen and drawn whole (4 times their laid-out size)
            options().forEach {
                val drawn = Rect()
                assertTrue(it.getGlobalVisibleRect(drawn))
                // Each option is drawn at four times its laid-out width and height; an option laid
                // out 40 by 40 must cover 160 by 160.
                assertEquals(Rect(drawn.left, drawn.top, drawn.left + it.width * 4, drawn.top + it.height * 4), drawn)
                // The drawn centre must lie within two button widths, and on the next check two
                // heights, of the button's centre.
                assertTrue("$drawn", abs(drawn.centerX() - at[0] - button.width / 2) < 2 * button.width)
                assertTrue("$drawn", abs(drawn.centerY() - at[1] - button.height / 2) < 2 * button.height)
            }
            // Tapping the button again closes the menu before the next drag.
            tap(button)
            settle(400)
        }
        assertFalse(fab.isMenuOpened)
        option(3) // on the left edge as on the right, an option takes a tap
        assertEquals(WebViewMode.NORMAL_MODE, mode)
    }

    @Test
    fun theDialogFollowsLinksAndHidesItsBarForLiveChat() {
        val page = depositDialog()
        val bank = "${AppConfig.apiDomain}/myaccount/deposit/bank"
        // A link on the account path loads in the dialog's own web view, and the mode stays
        // dialog.
        assertTrue(page.go(bank))
        assertEquals(bank, shadowOf(page).lastLoadedUrl)
        assertEquals(WebViewMode.DIALOG_MODE, mode)

        // Live chat hides the dialog's card and switches the app to live chat mode.
        page.go("https://direct.lc.chat/123/")
        assertEquals(View.GONE, dialog().requireView().findViewById<View>(R.id.dialogCardView).visibility)
        assertEquals(WebViewMode.LIVE_CHAT_MODE, mode)
    }

    @Test
    fun aFilePickedInTheDialogReachesThePage() {
        val page = depositDialog()
        var picked: Array<Uri>? = null
        // true tells WebView the chooser was taken; the picked file comes back through
        // onActivityResult with request code 1.
        assertTrue(page.webChromeClient!!.onShowFileChooser(page, ValueCallback { picked = it }, null))
        val file = Uri.parse("content://media/external/images/media/7")
        dialog().onActivityResult(1, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked)

        noPhotoFile()
        assertTrue(page.webChromeClient!!.onShowFileChooser(page, ValueCallback { picked = it }, null))
        // With no result data, and no photo file after noPhotoFile, the callback receives null.
        dialog().onActivityResult(1, Activity.RESULT_OK, null)
        assertNull(picked)
    }

    @Test
    fun aFileFromTheDialogQueuesWithTheDownloadManager() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val page = depositDialog()
        val pdf = "${AppConfig.apiDomain}/files/receipt.pdf"
        // The dialog web view's download listener starts a pdf download; 1200 ms gives it time to
        // queue and close its progress dialog.
        shadowOf(page).downloadListener.onDownloadStart(pdf, "UA", "", "application/pdf", 1L)
        settle(1200)
        // The first queued request must point at the pdf link.
        assertEquals(Uri.parse(pdf), shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0)).uri)
        assertFalse("progress dialog left up", ShadowDialog.getLatestDialog().isShowing)
    }
}
