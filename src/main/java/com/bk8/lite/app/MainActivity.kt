/*
 * Runs the app's main screen. It hosts the main web view through CommonWebView, a local-auth
 * fragment shown over it, a floating action button (FAB) menu, a payment toolbar and a
 * swipe-to-refresh container. onCreate reads the stored preferences and starts the token session
 * check, then sets up push, the FAB and the web view, and finally opens either a deep link or a
 * start page. Per-session state lives in the nested Access object, which other components reach
 * through the getters and setters at the end. The global WebViewMode value decides how the back
 * key, the FAB and swipe reload behave.
 */
package com.bk8.lite.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.cardview.widget.CardView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bk8.lite.app.api.UserAuth
import com.bk8.lite.app.components.CommonWebView
import com.bk8.lite.app.components.FAB
import com.bk8.lite.app.components.LoadingIndicator
import com.bk8.lite.app.components.LocalAuthButton
import com.bk8.lite.app.models.FabOptionData
import com.bk8.lite.app.models.FabPosition
import com.bk8.lite.app.models.SettingPref
import com.bk8.lite.app.models.UserPref
import com.bk8.lite.app.models.WebViewMode
import com.bk8.lite.app.utils.AppConfig
import com.bk8.lite.app.utils.CustomURLUtil
import com.bk8.lite.app.utils.FileDownloader
import com.bk8.lite.app.utils.NetworkChangeReceiver
import com.onesignal.OneSignal

import io.sentry.Sentry

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Timer
import java.util.TimerTask

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate with a non-null cast, so authenticateUser relies on onCreate having run
     * first.
     */
    internal var authFragment: LocalAuthButton? = null
    /**
     * Set on the first back press on the home page and cleared 2000 ms later; a second press
     * inside that window exits.
     */
    private var doubleBackToExitPressedOnce = false
    /**
     * Computed once by checkConnectState before initiateWebView, which receives its value at that
     * moment; later network changes do not update it here.
     */
    var isWifiCon = false
    /**
     * Read in onBackPressed: when the main web view cannot go back, a set flag closes the chrome
     * web view instead of leaving.
     */
    var isPromoPopUp = false
    /**
     * Set by showToolbar; both the toolbar back button and the back key close the chrome web view
     * and clear it.
     */
    var isPaymentMode = false
    var shallCallWebChromeClientClose = false
    /**
     * onActivityResult only handles results that come back with this code.
     */
    internal val INPUT_FILE_REQUEST_CODE = 1
    /**
     * Used as an extra value in loadUrl, as a FAB option target and as the dialog Category.
     */
    val PAGE_TRANSFER = "transfer"
    val PAGE_DEPOSIT = "deposit"
    /**
     * Created in onCreate; added in onStart and enableSwipeReload, removed in onStop and
     * disableSwipeReload.
     */
    private var mOnScrollChangesListener: ViewTreeObserver.OnScrollChangedListener? = null
    /**
     * Registered in onCreate and unregistered in onDestroy, so exactly one registration spans the
     * activity's life.
     */
    private val networkChangeReceiver = NetworkChangeReceiver()
    var access: Access = Access()

    /**
     * Holds mutable session state that the web view code reads and writes through this activity's
     * getters and setters.
     */
    class Access {
        var lastPageUrl: String? = null
        // Pending file-chooser callback; onActivityResult calls it once and then clears it, so the
        // chooser can be opened again.
        var mUploadMessage: ValueCallback<Array<Uri>>? = null
        var shouldClearHistory: Boolean = false
        // File URI string written by createImageFile; it is used when a camera result comes back
        // with no data string.
        var mCameraPhotoPath: String? = null
        // Copied from the ACCESS_TOKEN preference by updateToken; a null value means no logged-in
        // user for FAB and timer logic.
        var token: String? = null
        var timer: Timer? = null
        var isTimerRunning = false
    }

    /**
    Activity Result
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Completes a file-chooser request with the picked or captured file, or with null if the
        // user cancelled.
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == INPUT_FILE_REQUEST_CODE && access.mUploadMessage != null) {

            // Stays null on cancel or when nothing was returned, and the callback then receives
            // null.
            var results: Array<Uri>? = null

            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                val dataString = data?.dataString
                // A missing data string is taken to mean a camera capture; without a stored photo
                // path the result stays null.
                if (dataString == null) {
                    // If there is not data, then we may have taken a photo
                    if (access.mCameraPhotoPath != null) {
                        results = arrayOf(Uri.parse(access.mCameraPhotoPath))
                    }
                } else {
                    results = arrayOf(Uri.parse(dataString))
                }
            }

            // The callback is always answered when it is pending, even with null; a pending
            // chooser that was never answered would not open again.
            access.mUploadMessage?.onReceiveValue(results)
            // Reset the callback after delivering the result
            access.mUploadMessage = null
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val url = CommonWebView.downloadUrl
        // A page's download that waited for the storage permission goes on once it is granted
        if (requestCode == 2 && url != null && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            // Cleared before starting, so a repeated permission result cannot start the same
            // download twice.
            CommonWebView.downloadUrl = null
            // Any URL containing ".apk" goes to the APK downloader; other URLs go to
            // downloadQRImage, and missing header values are passed as empty strings.
            if (url.contains(".apk")) FileDownloader.downloadApkFile(this, url)
            else FileDownloader.downloadQRImage(this, url, CommonWebView.downloadUserAgent ?: "",
                CommonWebView.downloadContentDisposition ?: "", CommonWebView.downloadMimetype ?: "")
        }
    }

    /**
    On Create Activity
     */

    override fun onCreate(savedInstanceState: Bundle?) {

        // setTheme has to come before super.onCreate and setContentView so the inflated views pick
        // up the theme.
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            setTheme(R.style.AppTheme)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Sentry.captureMessage("testing SDK setup")

        //Keep screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        //Screen Orientation
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED

        // A user who chose to skip biometrics gets the web cookies cleared on each launch, so no
        // web session carries over.
        if (UserPref.read("SKIP_BIOMETRIC", false) == true) {
            clearCookies()
        }
        // Loads the token and starts the session timer before the web view exists; the step order
        // below matters too, because checkConnectState must set isWifiCon before initiateWebView
        // reads it.
        updateToken()
        WebViewMode.init()

        // The cast throws if the layout lacks this fragment or it has another type.
        authFragment = supportFragmentManager.findFragmentById(R.id.authButtonMain) as LocalAuthButton
        initOneSignal()

        setupFAB()
        checkConnectState(this)
        initiateWebView()

        //Check Connection Status
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(networkChangeReceiver, filter)

        /**
         Local auth button
         */
        authFragment?.setAuthButtonEventListener(object : LocalAuthButton.AuthButtonEventListener {
            // Only SUCCESS acts. A user who had skipped biometrics gets ACCESS_TOKEN_UPDATED set,
            // so the next loadUrl(false) takes the token-login branch.
            override fun onAuthDone(result: LocalAuthButton.BioAuthResult) {
                if (result == LocalAuthButton.BioAuthResult.SUCCESS) {
                    if (UserPref.read("SKIP_BIOMETRIC", false) == true) {
                        UserPref.write("ACCESS_TOKEN_UPDATED", true)
                        UserPref.write("SKIP_BIOMETRIC", false)
                    }
                    // KEEP_LOGGED_IN later makes alertLogin log in again silently instead of
                    // showing the login alert.
                    UserPref.write("KEEP_LOGGED_IN", true)
                    UserAuth.loginUser(this@MainActivity)
                    findViewById<LinearLayout>(R.id.authViewMain).visibility = View.INVISIBLE
                }
            }
            override fun onTextButtonClicked() {
                // clearAll must run before the write; in the reverse order the SKIP_BIOMETRIC flag
                // would be wiped again.
                UserPref.clearAll()
                UserPref.write("SKIP_BIOMETRIC", true)
                findViewById<LinearLayout>(R.id.authViewMain).visibility = View.INVISIBLE
            }
        })

        //TOOLBAR
        findViewById<ImageButton>(R.id.toolbarBack).setOnClickListener {
            // Same steps as the payment branch of onBackPressed, so both exits leave the screen in
            // the same state.
            findViewById<CardView>(R.id.mainToolbar).visibility = View.GONE
            CommonWebView.chromeWebViewClose()
            enableSwipeReload()
            isPaymentMode = false
        }

        findViewById<SwipeRefreshLayout>(R.id.swipeContainer).setOnRefreshListener {
            CommonWebView.mainWebViewReload()
        }

        // Swipe reload only outside a game and while the main web view is scrolled to the top
        mOnScrollChangesListener = ViewTreeObserver.OnScrollChangedListener {
            findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isEnabled =
                (WebViewMode.webViewMode != WebViewMode.GAME_MODE)
                        && (CommonWebView.mainWebViewData?.scrollY == 0)
        }

        //Reset web view cache
        if (AppConfig.resetCacheTimestamp > 0 || AppConfig.resetCacheInterval > 0) {
            // Seconds since the epoch as an Int. Math.toIntExact throws if the value overflows,
            // while the plain cast on older releases truncates it.
            val timeStamp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Math.toIntExact(System.currentTimeMillis() / 1000)
            } else {
                (System.currentTimeMillis() / 1000).toInt()
            }

            //Check time stamp
            val lastClearTimeStamp = SettingPref.read("CLEAR_CACHE_TIMESTAMP", 0)!!
            // Clears when the configured timestamp is newer than the last clear, or when the
            // interval has passed. Example: interval 86400, last clear 100000, now 190000 gives
            // 90000 > 86400, so the cache is cleared.
            if (AppConfig.resetCacheTimestamp > lastClearTimeStamp ||
                (AppConfig.resetCacheInterval > 0 && (timeStamp - lastClearTimeStamp) > AppConfig.resetCacheInterval)) {
                CommonWebView.clearAllWebViewCache()
                // Saving the current time makes the next interval check start from this clear.
                SettingPref.write("CLEAR_CACHE_TIMESTAMP", timeStamp)
            }
        }

        //Get the link
        val lineLink = intent.dataString
        // An Intent data URI, such as an app link, takes priority over the normal start page.
        if (lineLink != null) {
            CustomURLUtil.handleLineDeepLink(lineLink, this, false)
        } else {
            loadUrl(false)
        }
    }

    /**
    Handle Return Back Event
     */
    override fun onBackPressed() {
        // Many steps below force-unwrap the web view or its URL; a NullPointerException ends the
        // handler without any back action.
        try {
            // In live chat mode the back key is ignored entirely.
            if (WebViewMode.webViewMode == WebViewMode.LIVE_CHAT_MODE) {
                return
            }

            // An open payment page is closed first and nothing else happens on this press.
            if (isPaymentMode) {
                findViewById<CardView>(R.id.mainToolbar).visibility = View.GONE
                CommonWebView.chromeWebViewClose()
                enableSwipeReload()
                isPaymentMode = false
                return
            }

            if (CommonWebView.navigatePath != "" || CommonWebView.navigatePath != null) {
                CommonWebView.navigatePath = null
            }

            // Leaving a game returns to the normal page, hides the FAB and forces portrait.
            if (WebViewMode.webViewMode == WebViewMode.GAME_MODE) {
                CommonWebView.mainWebViewExitGameLauncher(this)
                findViewById<FAB>(R.id.fab).visibility = View.INVISIBLE
                // Portrait stays fixed after leaving the game (LOCKED now would keep a game's
                // landscape).
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                WebViewMode.webViewMode = WebViewMode.NORMAL_MODE
            } else {
                //Check main web view
                if (CommonWebView.chromeWebViewData != null) {
                    CommonWebView.chromeWebViewClose()
                    WebViewMode.webViewMode = WebViewMode.NORMAL_MODE
                } else if (!CommonWebView.mainWebViewData!!.canGoBack()
                    || access.lastPageUrl.equals(
                        "${AppConfig.appDomain}/",
                        false
                    ) || (access.lastPageUrl?.contains("/home") != false)
                ) {

                    // This branch is entered when there is no history, or when the last page is
                    // the domain root, contains /home or is null. History can still exist here, so
                    // it is used first.
                    if (CommonWebView.mainWebViewData!!.canGoBack()) {
                        findViewById<FAB>(R.id.fab).visibility = View.INVISIBLE
                        CommonWebView.mainWebViewData!!.goBack()
                        WebViewMode.webViewMode = WebViewMode.NORMAL_MODE
                    } else if (isPromoPopUp) {
                        CommonWebView.chromeWebViewClose()
                        enableSwipeReload()
                        isPromoPopUp = false
                    } else if (CommonWebView.mainWebViewData!!.url!!.contains("${AppConfig.appDomain}/home")) {
                        if (doubleBackToExitPressedOnce) {
                            super.onBackPressed()
                            return
                        }
                        doubleBackToExitPressedOnce = true
                        Toast.makeText(
                            this,
                            "Please Back again to exit",
                            Toast.LENGTH_SHORT
                        ).show()
                        Handler(Looper.getMainLooper()).postDelayed(
                            Runnable { doubleBackToExitPressedOnce = false },
                            2000
                        )
                    } else {
                        super.onBackPressed()
                    }
                } else {
                    // A normal back step. If the last page was the redirect-error page, a second
                    // step skips past it so the user does not land on it again.
                    CommonWebView.mainWebViewData!!.goBack()
                    findViewById<FAB>(R.id.fab).visibility = View.INVISIBLE
                    if (access.lastPageUrl.equals("${AppConfig.appDomain}/mredirect-error", false)) {
                        CommonWebView.mainWebViewData!!.goBack()
                    }
                    WebViewMode.webViewMode = WebViewMode.NORMAL_MODE
                }
            }
        } catch (e: NullPointerException) {
        }

    }

    /**
    WebView
     */

    private fun initiateWebView() {
        //webView
        val loadingIndicator = findViewById<LoadingIndicator>(R.id.loadingIndicator)
        val swipeLayout = findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        val fab = findViewById<FAB>(R.id.fab)

        // Access was just created, so mUploadMessage is still null here; later chooser callbacks
        // are set through setMUploadMessage.
        CommonWebView.initialMainWebView(
            this,
            loadingIndicator,
            swipeLayout,
            fab,
            access.mUploadMessage,
            isWifiCon
        )
    }

    fun goBack() {
        // Posted to the main web view's queue so it runs on the UI thread after pending view work;
        // it throws if the main web view was never created.
        CommonWebView.mainWebViewData!!.post {
            CommonWebView.chromeWebViewClose()
            WebViewMode.webViewMode = WebViewMode.NORMAL_MODE
        }
    }

    /**
     * Chooses what the main web view shows. A pending token update wins, then the "load" extra,
     * then any stored navigation path.
     */
    fun loadUrl(noHistory: Boolean) {
        //Navigate to input page
        val username = UserPref.read("USERNAME", null)
        val isTokenUpdated = UserPref.read("ACCESS_TOKEN_UPDATED", false)

        // Nothing loads if the main web view does not exist yet, because the post is skipped.
        CommonWebView.mainWebViewData?.post {
            if (noHistory) access.shouldClearHistory = true

            // Logs in with the token only once per update, since the flag is cleared before the
            // load. Example: after a biometric success with a stored username and token, the token
            // URL is loaded instead of the extra's page.
            if (username != null && access.token != null && isTokenUpdated!!) {
                UserPref.write("ACCESS_TOKEN_UPDATED", false)
                CommonWebView.mainWebViewLoadUrl(access.token ?: return@post, username)
                return@post
            }

            // A missing extra falls to the else branch.
            when (intent.getStringExtra("load")) {
                "myAcc" -> CommonWebView.loadIntoPages("myAccount")
                "promotion", "withdraw", PAGE_TRANSFER, PAGE_DEPOSIT -> CommonWebView.loadIntoPages(
                    intent.getStringExtra("load").toString()
                )
                else -> CommonWebView.checkNavigationPath()
            }
        }
    }

    /**
     * Always asks for the history to be cleared, but only loads when a username is stored.
     */
    fun loadUrl(token: String) {
        val username = UserPref.read("USERNAME", null)
        CommonWebView.mainWebViewData?.post {
            access.shouldClearHistory = true
            if (username != null) {
                CommonWebView.mainWebViewLoadUrl(token, username)
            }
        }
        // Runs right away, before the posted load, and rereads the token from preferences rather
        // than using the argument.
        updateToken()
    }

    /**
    FAB setup
     */

    fun setupFAB() {
        //initial observe
        findViewById<WebView>(R.id.webView).addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            findViewById<FAB>(R.id.fab).getScreenDimensions()
        }

        //initial position
        findViewById<FAB>(R.id.fab).initializeFabPosition(FabPosition.CENTER_RIGHT)

        //initial fab option data
        val fabOptions = arrayOf(
            FabOptionData("drawable/icon_deposit", {
                // Starts the JWT check for the deposit page and opens the dialog; fabOpenDialog
                // shows the login alert itself when there is no token.
                if (access.token != null) UserAuth.checkUserJWT(this, access.token!!, PAGE_DEPOSIT)
                fabOpenDialog(PAGE_DEPOSIT)
            }),
            FabOptionData("drawable/icon_game_fund", {
                if (access.token != null) UserAuth.checkUserJWT(this, access.token!!, PAGE_TRANSFER)
                fabOpenDialog(PAGE_TRANSFER)
            }),
            FabOptionData("drawable/icon_game_back", {
                // Same exit-from-game steps as the back key, including the forced portrait
                // orientation.
                findViewById<FAB>(R.id.fab).hideMenu()
                CommonWebView.mainWebViewExitGameLauncher(this)
                WebViewMode.webViewMode = WebViewMode.NORMAL_MODE
                findViewById<FAB>(R.id.fab).visibility = View.INVISIBLE
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }),
            FabOptionData("drawable/icon_game_home", {
                // Closes any chrome web view and reloads the main page through the no-argument
                // mainWebViewLoadUrl.
                findViewById<FAB>(R.id.fab).hideMenu()
                WebViewMode.webViewMode = WebViewMode.NORMAL_MODE
                CommonWebView.chromeWebViewClose()
                CommonWebView.mainWebViewLoadUrl()
                findViewById<FAB>(R.id.fab).visibility = View.INVISIBLE
            })
        )
        //set fab option data
        findViewById<FAB>(R.id.fab).setupFabOptions(fabOptions)
    }

    /**
     * Opens the fullscreen dialog for a logged-in user and sends everyone else to alertLogin.
     */
    fun fabOpenDialog(page: String) {
        if (access.token != null) {
            findViewById<FAB>(R.id.fab).hideMenu()
            val dialog = FullscreenDialog.newInstance()
            val mBundle = Bundle()
            // Any page name that contains "transfer" picks the transfer category; everything else,
            // including unknown names, falls back to deposit.
            if (page.contains(PAGE_TRANSFER)) {
                mBundle.putString("Category", PAGE_TRANSFER)
            } else {
                mBundle.putString("Category", PAGE_DEPOSIT)
            }
            dialog.arguments = mBundle
            dialog.show(supportFragmentManager, "tag")
            // DIALOG_MODE marks that the fullscreen dialog is open.
            WebViewMode.webViewMode = WebViewMode.DIALOG_MODE
        } else {
            alertLogin()
        }
    }

    fun dismissFAB() {
        findViewById<FAB>(R.id.fab).visibility = View.INVISIBLE
        findViewById<FAB>(R.id.fab).hideMenu()
    }

    /**
    Method Setting
     */

    fun alertLogin() {

        // Users who chose to stay logged in are logged in again through the chrome flow, with the
        // session timer stopped first; others see an alert.
        if (UserPref.read("KEEP_LOGGED_IN", false) == true) {
            cancelTokenTimer()
            UserAuth.loginChromeUser(this)
        } else {
            val alertDialog = AlertDialog.Builder(this)
            alertDialog.setTitle(this.resources.getText(R.string.login_alert))
            alertDialog.setNegativeButton(this.resources.getText(R.string.ok)) { dialogInterface, _ ->
                dialogInterface.dismiss()
                // Dismissing the alert leaves any game, hides the FAB, turns swipe reload back on
                // and closes the chrome web view through goBack.
                if (WebViewMode.webViewMode == WebViewMode.GAME_MODE) {
                    CommonWebView.mainWebViewExitGameLauncher(this)
                    WebViewMode.webViewMode = WebViewMode.NORMAL_MODE
                }
                findViewById<FAB>(R.id.fab).visibility = View.INVISIBLE
                findViewById<FAB>(R.id.fab).hideMenu()
                findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isEnabled = true
                goBack()
            }
            alertDialog.create().show()
        }

    }

    fun authenticateUser() {
        // canAuthenticateLocally's result is force-unwrapped, so this throws if authFragment is
        // null.
        if (authFragment?.canAuthenticateLocally("Main")!!) {
            authFragment?.authenticateUser()
        }
    }

    fun initOneSignal() {

        val currency = UserPref.read("MEMBER_CURRENCY", null)
        val country = SettingPref.read("COUNTRY", null)

        // The member currency takes priority over the saved country. A null country becomes the
        // text "null" before the lookup.
        val oneSignalId = if (currency != null) {
            AppConfig.getOneSignalID(currency).toString()
        } else {
            AppConfig.getOneSignalID(country.toString()).toString()
        }
        // The ID arrives as text, so a null lookup result shows up as the string "null" and push
        // setup is skipped.
        if (oneSignalId != "null") {
            OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE)
            OneSignal.initWithContext(this)
            oneSignalId.let { OneSignal.setAppId(it) }
        }
    }

    fun directToSettingPage() {
        this.startActivity(Intent(this, SettingActivity::class.java))
    }

    /**
     * Shares plain text made of the info, a blank line and the URL through the system share
     * chooser.
     */
    fun shareReferralInfo(info: String, url: String) {
        val i = Intent()
        i.action = Intent.ACTION_SEND
        i.putExtra(
            Intent.EXTRA_TEXT,
            "$info\n\n$url"
        )
        i.type = "text/plain"
        startActivity(i)
    }

    /**
     * Shows the payment toolbar titled with the deposit string; back handling then treats the
     * screen as a payment page.
     */
    fun showToolbar() {
        findViewById<CardView>(R.id.mainToolbar).visibility = View.VISIBLE
        findViewById<TextView>(R.id.mainToolbarTitle).text = this.resources.getText(R.string.deposit)
        isPaymentMode = true
    }

    /**
    Method Token and List
     */

    private fun startTokenTimer() {
        // The flag stops a second timer from starting when both updateToken and onResume call
        // this.
        if (!access.isTimerRunning) {
            access.timer = Timer()
            // Runs on the timer's own thread, right away and then every 30000 ms. It reads the
            // token on each run, so a newer token is used without a restart.
            access.timer!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    val token = access.token
                    if (token != null) UserAuth.checkUserJWTSession(
                        this@MainActivity,
                        token
                    )
                }
            }, 0, 30000)  // 30 seconds interval
            access.isTimerRunning = true
        } else {
            println("Timer already started")
        }
    }

    /**
     * A cancelled Timer cannot be reused, so startTokenTimer always creates a new one after this.
     */
    fun cancelTokenTimer() {
        if (access.isTimerRunning) {
            access.timer?.cancel()
            access.isTimerRunning = false
        }
    }

    fun enableSwipeReload() {
        // Posted so that it runs on the UI thread after pending layout work.
        findViewById<SwipeRefreshLayout>(R.id.swipeContainer).post {
            findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isEnabled = true
            findViewById<SwipeRefreshLayout>(R.id.swipeContainer).viewTreeObserver.addOnScrollChangedListener(
                mOnScrollChangesListener
            )
        }
    }

    fun disableSwipeReload() {
        findViewById<SwipeRefreshLayout>(R.id.swipeContainer).post {
            findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isEnabled = false
            findViewById<SwipeRefreshLayout>(R.id.swipeContainer).viewTreeObserver.removeOnScrollChangedListener(
                mOnScrollChangesListener
            )
        }
    }

    private fun clearCookies() {
        // The legacy sync manager instance is created before all cookies are removed through the
        // cookie manager.
        CookieSyncManager.createInstance(this)
        CookieManager.getInstance().removeAllCookie()
    }

    fun pageReload() {
        loadUrl(true)
    }

    fun updateToken() {
        // Called at startup and after each new token; starts the session timer only when a token
        // is stored.
        access.token = UserPref.read("ACCESS_TOKEN", null)
        if (access.token != null) {
            startTokenTimer()
        }
        if (CommonWebView.navigatePath != null) {
            // Rechecks the stored navigation path after 3000 ms on the calling thread's looper,
            // which is the main thread here.
            Handler().postDelayed({
                // The page may have been reached meanwhile (the path is then consumed)
                if (CommonWebView.navigatePath != null) CommonWebView.checkNavigationPath()
            }, 3000)
        }
    }

    fun createImageFile(): File? {
        // Create an image file name
        val storageDir: File? = application?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        var photoFile: File? = null
        try {
            // createTempFile adds random characters between the timestamp prefix and ".jpg", so
            // names do not collide within one second.
            photoFile = File.createTempFile(timeStamp, ".jpg", storageDir)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // An IOException leaves photoFile null, so the stored path is cleared and null is
        // returned.
        access.mCameraPhotoPath = photoFile?.let { Uri.fromFile(it).toString() }
        return photoFile
    }

    private fun checkConnectState(mainActivity: MainActivity): Boolean {
        val connect =
            (mainActivity.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager)
        val info = connect.getNetworkInfo(ConnectivityManager.TYPE_WIFI)

        // Only Wi-Fi is checked. A null NetworkInfo turns into the text "null", which does not
        // match, so the result is false.
        return if (info?.state.toString() == "CONNECTED") {
            isWifiCon = true
            true
        } else {
            isWifiCon = false
            false
        }
    }

    //Simplify setter
    fun setLastPageUrl(lastPageUrl: String) {
        this.access.lastPageUrl = lastPageUrl
    }

    fun setMUploadMessage(data: ValueCallback<Array<Uri>>?) {
        this.access.mUploadMessage = data
    }

    fun setShouldClearHistory(shouldClearHistory: Boolean) {
        this.access.shouldClearHistory = shouldClearHistory
    }

    fun setMCameraPhotoPath(photoPath: String) {
        this.access.mCameraPhotoPath = photoPath
    }

    //Simplify getter
    fun getLastPageUrl(): String? {
        return this.access.lastPageUrl
    }

    fun getShouldClearHistory(): Boolean {
        return this.access.shouldClearHistory
    }

    fun getMCameraPhotoPath(): String? {
        return this.access.mCameraPhotoPath
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, so the scroll listener is attached only while the activity is
        // visible.
        findViewById<SwipeRefreshLayout>(R.id.swipeContainer).viewTreeObserver.addOnScrollChangedListener(
            mOnScrollChangesListener
        )
    }

    override fun onStop() {
        super.onStop()
        findViewById<SwipeRefreshLayout>(R.id.swipeContainer).viewTreeObserver.removeOnScrollChangedListener(
            mOnScrollChangesListener
        )
    }

    override fun onResume() {
        super.onResume()
        // Restarts the session check that onPause stopped, but only for a stored token.
        if (access.token != null) {
            startTokenTimer()
        }
        CommonWebView.chromeWebViewData?.onResume()
        CommonWebView.mainWebViewData?.onResume()
        // resumeTimers undoes pauseTimers from onPause; both act on all web views in the process,
        // not only the main one.
        CommonWebView.mainWebViewData?.resumeTimers()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(networkChangeReceiver)
    }

    override fun onPause() {
        super.onPause()
        // Stops the session checks while the activity is in the background; onResume starts them
        // again.
        cancelTokenTimer()
        CommonWebView.chromeWebViewData?.onPause()
        CommonWebView.mainWebViewData?.onPause()
        CommonWebView.mainWebViewData?.pauseTimers()
    }
}
