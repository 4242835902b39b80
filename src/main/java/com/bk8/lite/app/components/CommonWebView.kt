/*
 * Sets up and drives three shared WebViews: the main page view, a popup view created for
 * window-open requests, and a dialog view. They live in companion-object fields, so callers reach
 * them without an instance. The navigation helpers act only through mainWebViewData and do nothing
 * while it is null, so initialMainWebView has to run first. Navigation is two-step: loadIntoPages,
 * or checkNavigationPath acting on navigatePath, raises an isLoadTo flag and loads the home URL.
 * loadToTheUrl clears that flag, opens the target page and resets navigatePath. Downloads that
 * arrive without storage permission are kept in the download fields instead of started.
 */
package com.bk8.lite.app.components

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bk8.lite.app.FullscreenDialog
import com.bk8.lite.app.MainActivity
import com.bk8.lite.app.R
import com.bk8.lite.app.models.CustomUserAgent
import com.bk8.lite.app.models.JSBridge
import com.bk8.lite.app.models.SettingPref
import com.bk8.lite.app.models.UserPref
import com.bk8.lite.app.utils.AppConfig
import com.bk8.lite.app.utils.FileDownloader
import com.bk8.lite.app.utils.PermissionUtils

/**
 * With a private constructor, the companion object is the only way in and all WebView state is
 * static.
 */
class CommonWebView private constructor() {

    lateinit var context: Context

    companion object {
        /**
         * This is the name under which JSBridge is exposed to page JavaScript, and it is the same
         * in all three views.
         */
        private val JSBRIDGE: String = "JSBridge"
        /**
         * The popup reference is replaced by each initialChromeWebView call and set back to null
         * by chromeWebViewClose.
         */
        var mainWebViewData: WebView? = null
        var chromeWebViewData: WebView? = null
        var dialogWebViewData: WebView? = null
        /**
         * These hold the details of a download that was stopped for a permission request; both
         * download listeners fill them in the same way.
         */
        var downloadUrl: String? = null
        var downloadUserAgent: String? = null
        var downloadContentDisposition: String? = null
        var downloadMimetype: String? = null
        var registerToDeposit: Boolean = false
        /**
         * Pending-page flags: loadIntoPages sets one, and loadToTheUrl clears the matching one
         * when it loads that page.
         */
        var isLoadToDeposit: Boolean = false
        var isLoadToWithdraw: Boolean = false
        var isLoadToPromotion: Boolean = false
        var isLoadToLogin: Boolean = false
        var isLoadToTransfer: Boolean = false
        var isLoadToMyAcc: Boolean = false

        /**
         * checkNavigationPath reads this page key, and loadToTheUrl sets it back to null on every
         * path.
         */
        var navigatePath: String? = null

        @SuppressLint("SetJavaScriptEnabled")
        fun initialMainWebView(
            activity: MainActivity,
            loadingIndicator: LoadingIndicator,
            swipeRefreshLayout: SwipeRefreshLayout,
            fab: FAB,
            mUploadMessage: ValueCallback<Array<Uri>>?,
            isWifiCon: Boolean
        ){
            mainWebViewData = activity.findViewById(R.id.webView)
            mainWebViewData!!.settings.domStorageEnabled = true
            mainWebViewData!!.settings.javaScriptEnabled = true
            // Multiple windows plus javaScriptCanOpenWindowsAutomatically let page calls like
            // window.open reach the chrome client as new-window requests instead of loading in
            // place.
            mainWebViewData!!.settings.setSupportMultipleWindows(true)
            mainWebViewData!!.settings.allowFileAccess = true
            // Text is rendered at 80 percent of its normal size.
            mainWebViewData!!.settings.textZoom = 80
            mainWebViewData!!.settings.loadsImagesAutomatically = true
            // An https page will not load http subresources.
            mainWebViewData!!.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            mainWebViewData!!.settings.allowFileAccessFromFileURLs = false
            mainWebViewData!!.settings.allowUniversalAccessFromFileURLs = false
            mainWebViewData!!.settings.javaScriptCanOpenWindowsAutomatically = true

            // Add CustomUserAgent
            val currentUserAgent = mainWebViewData!!.settings.userAgentString
            val addonString = CustomUserAgent.userAgentMode
            // The mode string is appended, then the first "; wv" token, which marks a WebView user
            // agent, is removed, so "(Linux; Android 13; wv)" becomes "(Linux; Android 13)".
            val newUserAgent = (currentUserAgent + addonString).replaceFirst("; wv", "", false)
            mainWebViewData!!.settings.userAgentString = newUserAgent

            // Setup Javascript Interface
            val context = activity.application.applicationContext
            val jsBridge: JSBridge = JSBridge(context, activity)
            // Page JavaScript can now call the bridge's exposed methods through the JSBridge name.
            mainWebViewData!!.addJavascriptInterface(jsBridge, JSBRIDGE)

            // Setup Listener
            mainWebViewData!!.webViewClient = CustomWebViewClient(activity, loadingIndicator, swipeRefreshLayout, fab, isWifiCon)
            mainWebViewData!!.webChromeClient = MainWebChromeClient(activity, mUploadMessage, loadingIndicator, mainWebViewData, swipeRefreshLayout, fab)

            // Setup file download
            mainWebViewData!!.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
                if (!PermissionUtils.checkExternalStoragePermission(activity)) {
                    // The request completes asynchronously with request code 2, so the download is
                    // not started here and its details are stored below.
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                        2
                    )

                    downloadUrl = url
                    downloadUserAgent = userAgent
                    downloadContentDisposition = contentDisposition
                    downloadMimetype = mimetype
                } else {
                    if (url != null && url.contains(".apk")) {
                        FileDownloader.downloadApkFile(activity, url)
                    } else{
                        FileDownloader.downloadQRImage(activity, url, userAgent!!, contentDisposition!!, mimetype!!)
                    }
                }
            }
        }

        @SuppressLint("SetJavaScriptEnabled")
        fun initialChromeWebView(
            view: WebView,
            mainWebView: WebView,
            activity: MainActivity,
            swipeRefreshLayout: SwipeRefreshLayout,
            msg: Message,
            fab: FAB
        ) {
            // The opener is scrolled to the top before the popup is laid over it.
            view.scrollTo(0, 0)
            // A fresh view is built on each call, and the field then points only at the newest
            // popup.
            chromeWebViewData = WebView(activity)

            chromeWebViewData!!.settings.javaScriptEnabled = true
            chromeWebViewData!!.settings.allowFileAccess = true
            // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
            chromeWebViewData!!.settings.builtInZoomControls = true
            chromeWebViewData!!.settings.setDisplayZoomControls(false)
            chromeWebViewData!!.settings.domStorageEnabled = true
            chromeWebViewData!!.settings.allowContentAccess = true
            chromeWebViewData!!.settings.allowUniversalAccessFromFileURLs = false

            // The renderer keeps important priority even while the view is not visible, because
            // the waive flag is false.
            chromeWebViewData!!.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)

            val jsBridge: JSBridge = JSBridge(activity.application, activity)
            chromeWebViewData!!.addJavascriptInterface(jsBridge, JSBRIDGE)

            chromeWebViewData!!.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // The popup fills its new parent, the view passed in, rather than opening as a
            // separate screen.
            view.addView(chromeWebViewData)

            // Putting the new view in the WebViewTransport before sendToTarget completes the
            // window-open request, and the opening page then drives this popup.
            val transport = msg.obj as WebView.WebViewTransport
            transport.webView = chromeWebViewData
            msg.sendToTarget()

            chromeWebViewData!!.setOnTouchListener(ChromeWebViewTouchListener(fab))
            chromeWebViewData!!.webViewClient = CustomPopupWebViewClient(activity, fab, swipeRefreshLayout)
            // The chrome client gets both the popup and the main view, so it can act on either.
            val chromeClient = ChromeWebViewChromeClient(chromeWebViewData!!, mainWebView, swipeRefreshLayout, activity)
            chromeWebViewData!!.webChromeClient = chromeClient
        }

        @SuppressLint("SetJavaScriptEnabled")
        fun initialDialogWebView(
            context: Context,
            activity: Activity,
            dialogActivity: FullscreenDialog,
            dialogView: View,
            loadingIndicator: LoadingIndicator,
            toolbar: CardView,
            pageCategory: String?,
            toolbarTitle: TextView,
            mUploadMessage: ValueCallback<Array<Uri>>?
        ) {
            dialogWebViewData = dialogView.findViewById<WebView>(R.id.smallWebView)
            dialogWebViewData!!.settings.domStorageEnabled = true
            dialogWebViewData!!.settings.javaScriptEnabled = true

            // Add CustomUserAgent
            val currentUserAgent = dialogWebViewData!!.settings.userAgentString
            val addonString = CustomUserAgent.userAgentMode
            // The user agent is rewritten the same way as in the main view, so both views present
            // the same string.
            val newUserAgent = (currentUserAgent + addonString).replaceFirst("; wv", "", false)
            dialogWebViewData!!.settings.userAgentString = newUserAgent

            // Bridge calls from this view are tied to the dialog rather than to MainActivity.
            val jsBridge = JSBridge(context, dialogActivity)
            dialogWebViewData!!.addJavascriptInterface(jsBridge, JSBRIDGE)
            dialogWebViewData!!.webViewClient = CustomDialogWebViewClient(context, loadingIndicator, toolbar)

            // Only the exact value "transfer" opens the transfer page; null or any other category
            // falls back to deposit. Both URLs use apiDomain, not appDomain.
            if (pageCategory == "transfer"){
                dialogWebViewData!!.loadUrl(AppConfig.apiDomain + "/myaccount/transfer")
                toolbarTitle.text = dialogActivity.resources.getText(R.string.transfer)
            } else{
                dialogWebViewData!!.loadUrl(AppConfig.apiDomain + "/myaccount/deposit")
                toolbarTitle.text = dialogActivity.resources.getText(R.string.deposit)
            }

            dialogWebViewData!!.webChromeClient = DialogWebChromeClient(context, activity, mUploadMessage, dialogActivity)
            dialogWebViewData!!.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
                if (!PermissionUtils.checkExternalStoragePermission(context)) {
                    val lActivity = dialogActivity.activity
                    if (lActivity != null) {
                        ActivityCompat.requestPermissions(
                            lActivity,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                            2
                        )
                    }

                    downloadUrl = url
                    downloadUserAgent = userAgent
                    downloadContentDisposition = contentDisposition
                    downloadMimetype = mimetype
                } else {
                    val lActivity = dialogActivity.activity
                    if (lActivity != null) {
                        // This view has no APK branch: with permission, every download goes to
                        // downloadQRImage, and nothing happens if the dialog has no activity.
                        FileDownloader.downloadQRImage(lActivity, url, userAgent, contentDisposition, mimetype)
                    }
                }
            }
        }

        /**
         * The three posts run on the UI thread in queue order: go back, clear history, then load
         * home. isLoadToDeposit is set right away, before any of them runs.
         */
        fun directToMainFromRegister() {
            mainWebViewData?.post {
                if (AppConfig.appDomain != null) {
                    mainWebViewData?.goBack()
                }
            }
            mainWebViewData?.post {
                if (AppConfig.appDomain != null) {
                    mainWebViewData?.clearHistory()
                }
            }
            mainWebViewData?.post {
                mainWebViewLoadUrl()
            }
            isLoadToDeposit = true
        }

        /**
         * Every key, including an unknown one that is only logged, ends in a home-page load. For
         * example, "withdraw" sets isLoadToWithdraw and then loads home.
         */
        fun loadIntoPages(page: String){
            when(page){
                "withdraw" -> {
                    isLoadToWithdraw = true
                }
                "promotion" -> {
                    isLoadToPromotion = true
                }
                "login" -> {
                    isLoadToLogin = true
                }
                "transfer" -> {
                    isLoadToTransfer = true
                }
                "myAccount" -> {
                    isLoadToMyAcc = true
                }
                "deposit" -> {
                    println("Is enter to deposit in loadIntoPages")
                    isLoadToDeposit = true
                }
                else -> {
                    println("No pages found in loadIntoPages")
                }
            }
            mainWebViewLoadUrl()
        }

        /**
         * The profile page answers to "myAcc". The else branch covers "login" and any unknown key,
         * clearing isLoadToLogin and opening /login. A flag is cleared even when appDomain is null
         * and nothing loads.
         */
        fun loadToTheUrl(page: String){
            when(page){
                "withdraw" -> {
                    isLoadToWithdraw = false
                    AppConfig.appDomain?.let {
                        mainWebViewData?.loadUrl(it + "/myaccount/withdraw")
                    }
                }
                "promotion" -> {
                    isLoadToPromotion = false
                    AppConfig.appDomain?.let { mainWebViewData?.loadUrl(it + "/promotion") }
                }
                "myAcc" -> {
                    isLoadToMyAcc = false
                    AppConfig.appDomain?.let { mainWebViewData?.loadUrl(it + "/myaccount/profile") }
                }
                "transfer" -> {
                    isLoadToTransfer = false
                    AppConfig.appDomain?.let { mainWebViewData?.loadUrl(it + "/myaccount/transfer") }
                }
                "deposit" -> {
                    isLoadToDeposit = false
                    AppConfig.appDomain?.let { mainWebViewData?.loadUrl(it + "/myaccount/deposit") }
                }
                else -> {
                    isLoadToLogin = false
                    AppConfig.appDomain?.let { mainWebViewData?.loadUrl(it + "/login") }

                }
            }
            navigatePath = null
        }

        fun checkNavigationPath(){
            println("Is entering checkNavigationPath in CommonWebView")

            // With no stored ACCESS_TOKEN, login is chosen whatever the path. With a token, the
            // five known keys go through loadIntoPages and any other key just loads home.
            if (navigatePath != null){
                if (UserPref.read("ACCESS_TOKEN", null) == null) {
                    loadIntoPages("login")
                }else{
                    when(navigatePath){
                        "withdraw" -> {
                            loadIntoPages(navigatePath!!)
                        }
                        "promotion" -> {
                            loadIntoPages(navigatePath!!)
                        }
                        "transfer" -> {
                            loadIntoPages(navigatePath!!)
                        }
                        "myAccount" -> {
                            loadIntoPages(navigatePath!!)
                        }
                        "deposit" -> {
                            loadIntoPages(navigatePath!!)
                        }
                        else -> {
                            mainWebViewLoadUrl()
                        }
                    }
                }
            }else{
                mainWebViewLoadUrl()
            }
        }

        var gameURL: String? = null
        fun setGameUrl(url: String) {
            try {
                // The value of the first query parameter is replaced with the current time in
                // milliseconds. For example, "x?ts=1&l=en" gives prefix "x?ts" and rest "1&l=en",
                // so the result is "x?ts=<millis>&l=en". Without an "&", "x?ts=1" becomes
                // "x?ts=<millis>&".
                var params = url.split("=".toRegex(), limit = 2).toTypedArray()
                val prefix = params[0]
                var suffix = ""
                params =
                    params[1]!!.split("&".toRegex(), limit = 2).toTypedArray()
                if (params.size > 1 && params[1] != null) {
                    suffix = params[1]!!
                }
                gameURL = prefix + "=" + System.currentTimeMillis() + "&" + suffix
            } catch (ignored: ArrayIndexOutOfBoundsException) {
                // A URL with no "=" leaves params with one element, so params[1] throws and the
                // URL is kept unchanged.
                gameURL = url
            }
        }

        fun mainWebViewLoadUrl() {
            // If an affiliate id is stored, home is loaded with it as affid. Otherwise the fixed
            // cName/cParams query is used, with the device's Build.FINGERPRINT as uuId.
            val affID = SettingPref.read("AFFILIATE_ID", null)

            if (affID != null) {
                AppConfig.appDomain?.let { mainWebViewData?.loadUrl(it + "?affid=" + affID) }
            }else{
                AppConfig.appDomain?.let {
                    mainWebViewData?.loadUrl(it + "?cName=AF&cParams=afAppId:YOUR_APPSFLYER_APP_ID,afDevKey:YOUR_APPSFLYER_DEV_KEY,afAppsFlyerId:YOUR_APPSFLYER_ID,uuId:" + Build.FINGERPRINT)
                }
            }
        }

        fun mainWebViewLoadUrl(url: String) {
            mainWebViewData?.loadUrl(url)
        }

        fun mainWebViewReload(){
            mainWebViewData?.reload()
        }

        /**
         * The string is rebuilt from the default agent rather than the current one, so repeated
         * calls do not stack userAgentMode twice.
         */
        fun mainWebViewReInitUserAgent() {
            try{
                mainWebViewData?.post {
                    mainWebViewData?.settings?.userAgentString = (WebSettings.getDefaultUserAgent(mainWebViewData?.context) + CustomUserAgent.userAgentMode).replaceFirst("; wv", "", false)
                }
            }catch (e: Exception){
                println("MainWebViewReInitUserAgent Error ${e.localizedMessage}")
            }
        }

        /**
         * The token and username are URI-encoded before they are placed into the apiDomain login
         * URL.
         */
        fun mainWebViewLoadUrl(token: String, username: String){
            mainWebViewData?.loadUrl(
                String.format(AppConfig.apiDomain + "/external-login-success?t=%s&loginid=%s&isMobile=true&isHomePage=true", Uri.encode(token), Uri.encode(username))
            )
        }

        /**
         * CookieManager.flush writes the in-memory cookies to persistent storage, and the call is
         * queued on the main view's thread.
         */
        fun mainWebViewSyncCookie() {
            mainWebViewData?.post{
                val cookieManager = CookieManager.getInstance()
                cookieManager.flush()
            }
        }

        /**
         * The game URL is reloaded in the main view, not the popup. Nothing happens until
         * setGameUrl has stored a URL.
         */
        fun chromeWebViewReload(){
            if (gameURL != null) {
                mainWebViewData?.loadUrl(gameURL!!)
            }
        }

        /**
         * Nothing happens while the main view is null. removeView detaches the popup only when the
         * main view is its parent, and loading about:blank stops its current page before the field
         * is cleared.
         */
        fun chromeWebViewClose(){
            if (mainWebViewData != null) {
                val popup = chromeWebViewData
                mainWebViewData?.removeView(chromeWebViewData)
                chromeWebViewData?.loadUrl("about:blank")
                chromeWebViewData = null
                // destroyed once the callback that closed it has returned
                mainWebViewData?.post { popup?.destroy() }
            }
        }

        /**
         * Passing true also removes disk-cached files, and any view that is null is skipped.
         */
        fun clearAllWebViewCache() {
            mainWebViewData?.clearCache(true)
            dialogWebViewData?.clearCache(true)
            chromeWebViewData?.clearCache(true)
        }

        /**
         * Any whitelist entry found inside the URL gives false. Otherwise the result is true
         * unless the URL equals the appDomain string exactly.
         */
        private fun checkExitGameWhitelistUrl(url: String): Boolean {
            for (whitelistUrl in AppConfig.exitGameWhitelistUrls!!) {
                if (url.contains(whitelistUrl)) {
                    return false
                }
            }
            return url != AppConfig.appDomain.toString()
        }

        /**
         * Any break entry found inside the URL gives true, as does an exact match with the
         * appDomain string.
         */
        private fun checkExitGameBreakUrl(url: String): Boolean {
            for (breakUrl in AppConfig.exitGameBreakUrls!!) {
                if (url.contains(breakUrl)) {
                    return true
                }
            }
            return url == AppConfig.appDomain.toString()
        }

        fun mainWebViewExitGameLauncher(activity: MainActivity) {
            // copyBackForwardList returns a snapshot, so the goBack calls below do not change the
            // list being walked.
            val webHistory = mainWebViewData!!.copyBackForwardList()
            // The walk runs from the newest entry to the oldest. A "redirect-error" entry resets
            // to home and stops. Launcher, game or off-domain entries each add one goBack, and the
            // first other entry stops the walk. For example, with [home, lobby, game_launcher,
            // provider], the walk issues two goBack calls and stops at lobby.
            for (i in webHistory.currentIndex downTo 0) {
                val url = webHistory.getItemAtIndex(i).url
                if (url.contains("redirect-error")) {
                    activity.setShouldClearHistory(true)
                    AppConfig.appDomain?.let { mainWebViewData?.loadUrl(it) }
                    break
                } else if (url
                        .contains("game_launcher") or url.contains(
                        AppConfig.gameUrl
                    ) or !url.contains(AppConfig.appDomain.toString())
                ) {
                    mainWebViewData!!.goBack()
                } else {
                    break
                }
            }
            // Swipe reload is turned back on whichever way the loop ended.
            activity.enableSwipeReload()
        }
    }
}
