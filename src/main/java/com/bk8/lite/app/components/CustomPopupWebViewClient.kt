/*
 * Decides where each link that the popup WebView navigates to should go. shouldOverrideUrlLoading
 * runs a fixed series of substring and prefix tests on the URL string, in order. Most matches act
 * at once: they hand the URL to another app through an Intent, to the main WebView through
 * CommonWebView, to a download, or back into this view, and then usually call
 * mainActivity.goBack() and close the popup through the view's chrome client. State is shared
 * through MainActivity flags (shallCallWebChromeClientClose, isPromoPopUp) and the global
 * WebViewMode.webViewMode, which selects the routing rules. onPageFinished reads the close flag on
 * the next page load.
 */
package com.bk8.lite.app.components

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.Intent.ACTION_SENDTO
import android.content.Intent.ACTION_VIEW
import android.content.pm.ActivityInfo
import android.net.Uri
import android.net.Uri.fromParts
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bk8.lite.app.MainActivity
import com.bk8.lite.app.R
import com.bk8.lite.app.api.UserAuth
import com.bk8.lite.app.models.UserPref
import com.bk8.lite.app.models.WebViewMode
import com.bk8.lite.app.utils.AppConfig
import com.bk8.lite.app.utils.CustomURLUtil
import com.bk8.lite.app.utils.FileDownloader
import com.bk8.lite.app.utils.PermissionUtils

import java.net.URISyntaxException

/**
 * The three collaborators are nullable and are mostly reached through safe calls, so an absent one
 * usually just skips that step.
 */
class CustomPopupWebViewClient(
    private val mainActivity: MainActivity?,
    private val fab: FAB?,
    private val swipeRefreshLayout: SwipeRefreshLayout?
) : WebViewClient() {

    /**
     * Returning true means this method has dealt with the URL and the WebView must not load it;
     * returning false lets the WebView load it as usual.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        when {
            request.url.toString().contains("mailto:") -> {
                view.webChromeClient?.onCloseWindow(view)
                val mailto = request.url.toString().replace("mailto:", "")
                val intent = Intent(ACTION_SENDTO, fromParts("mailto", mailto, null))
                try {
                    mainActivity?.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    toastAppNotInstalled()
                }
                mainActivity?.goBack()
                return  true
            }
            request.url.toString().contains("https://api.whatsapp.com/send") ||
                request.url.toString().contains("telegram.me/share") ||
                request.url.toString().contains("t.me/share") ||
                request.url.toString().contains("line.me/ti/p") ||
                request.url.toString().contains("line.me/R/ti/p") -> {
                view.webChromeClient?.onCloseWindow(view)
                val intent = Intent(ACTION_VIEW, request.url)
                mainActivity?.startActivity(intent)
                mainActivity?.goBack()
                return true
            }
            // This branch does not return, so promotion URLs still fall through to every later
            // check. The flag makes the swipe-reload disabling happen only once while isPromoPopUp
            // stays true.
            request.url.toString().contains("promotion") -> {
                if (mainActivity != null && !mainActivity.isPromoPopUp) {
                    mainActivity.disableSwipeReload()
                    mainActivity.isPromoPopUp = true
                }
            }
        }

        // This check also falls through, so a redirect URL is still routed by the checks below.
        if (request.url.toString().contains("${AppConfig.appDomain}/redirect")) {
            mainActivity?.showToolbar()
            mainActivity?.disableSwipeReload()
        }

        // Let the WebView handle this scheme itself
        if (request.url.toString().contains("dgcom://")) return false

        // Without storage permission, the request goes out with request code 2 and the URL is kept
        // in CommonWebView.downloadUrl. Either way the popup is closed and false is returned, so
        // the WebView is still allowed to load the URL.
        if (request.url.toString().contains(".apk")) {
            val userPermissionCheck = mainActivity?.let { PermissionUtils.checkExternalStoragePermission(it) }
            if (!userPermissionCheck!!) {
                mainActivity?.let {
                    ActivityCompat.requestPermissions(
                        it,
                        arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        ),
                        2
                    )
                }
                CommonWebView.downloadUrl = request.url.toString()
            } else {
                mainActivity?.let { FileDownloader.downloadApkFile(it, request.url.toString()) }
            }
            view.webChromeClient?.onCloseWindow(view)
            return false
        }

        // Kotlin's infix or does not short-circuit, so all three contains tests always run. The
        // flag is set before loading about:blank so that onPageFinished for the blank page closes
        // the popup window.
        if (request.url.toString().contains("direct.lc.chat") or
            (request.url.toString().contains("lin.ee") or request.url.toString().contains("https://line.me"))
        ) {
            mainActivity?.shallCallWebChromeClientClose = true
            view.loadUrl("about:blank")
            val intent = Intent(ACTION_VIEW, request.url)
            mainActivity?.startActivity(intent)
            mainActivity?.goBack()
            return true
        }

        // Open live TV match pages outside the app
        if (request.url.toString().contains("pages/livetv-match")) {
            val intent = Intent(ACTION_VIEW, request.url)
            mainActivity?.startActivity(intent)
            mainActivity?.goBack()
            return true
        }

        // Links of this kind leave the popup and load in the main WebView instead.
        if (request.url.toString().contains("/sports-rnr?")) {
            view.webChromeClient?.onCloseWindow(view)
            val url = request.url.toString()
            CommonWebView.mainWebViewLoadUrl(url)
            return true
        }

        // A URL with none of the three game markers goes through normal routing; a URL with any of
        // them takes the game branch at the bottom.
        if (!request.url.toString().contains("game_launcher") &&
            !request.url.toString().contains(AppConfig.gameUrl) &&
            !request.url.toString().contains("bk8poker")
        ) {
            // In NORMAL_MODE the order is: app-intent prefixes, own-domain rewrites, then "404",
            // itms-services, browser prefixes, tel:, and finally loading inside the popup. Every
            // other mode only gets login and error handling.
            return if (WebViewMode.webViewMode == WebViewMode.NORMAL_MODE) {
                if (intentContactToBrowser(request.url.toString(), view)) return true
                if (intentDomainUrl(request.url.toString())) return true
                when {
                    // The match is a plain substring test, so "404" anywhere in the path or query
                    // counts.
                    request.url.toString().contains("404") -> {
                        mainActivity?.goBack()
                        val alertDialog = AlertDialog.Builder(mainActivity)
                        alertDialog.setTitle(mainActivity?.resources?.getText(R.string.toast_unable_download))
                        alertDialog.setPositiveButton(
                            mainActivity?.resources?.getText(R.string.ok)
                        ) { dialog, _ -> dialog.dismiss() }
                        alertDialog.create().show()
                        return true
                    }
                    request.url.toString().startsWith("itms-services") -> {
                        mainActivity?.goBack()
                        val alertDialog = AlertDialog.Builder(mainActivity)
                        alertDialog.setTitle(mainActivity?.resources?.getText(R.string.toast_unable_download))
                        alertDialog.setMessage(mainActivity?.resources?.getText(R.string.toast_download_only_for_ios))
                        alertDialog.setPositiveButton(
                            mainActivity?.resources?.getText(R.string.ok)
                        ) { dialog, _ -> dialog.dismiss() }
                        alertDialog.create().show()
                        return true
                    }
                    else -> {
                        // The two promotion tests do not depend on i, so with a non-empty list
                        // they decide on the first pass. With an empty list they never run and
                        // control goes straight to the tel: check.
                        for (i in AppConfig.browserIntentUrls!!) {
                            if (request.url.toString().startsWith(AppConfig.appDomain + "/promotion")) return false
                            if (request.url.toString().startsWith(AppConfig.appDomain + "/m/promotion")) return false
                            if (request.url.toString().startsWith(i)) {
                                // A live-chat link found through this list gets the same
                                // blank-page close step as the branch above.
                                if (request.url.toString().contains("direct.lc.chat")) {
                                    mainActivity?.shallCallWebChromeClientClose = true
                                    view.loadUrl("about:blank")
                                }
                                try {
                                    mainActivity?.startActivity(
                                        Intent(
                                            ACTION_VIEW,
                                            Uri.parse(request.url.toString())
                                        )
                                    )
                                } catch (e: ActivityNotFoundException) {
                                    toastAppNotInstalled()
                                } finally {
                                    // goBack runs in finally, so it happens whether the activity
                                    // started or a toast was shown.
                                    mainActivity?.goBack()
                                }
                                return true
                            }
                        }
                        // ACTION_DIAL only opens the dialer with the number filled in; it does not
                        // place the call.
                        if (request.url.toString().startsWith("tel:")) {
                            val intent = Intent(Intent.ACTION_DIAL)
                            intent.data = Uri.parse(request.url.toString())
                            mainActivity?.startActivity(intent)
                            mainActivity?.goBack()
                            return true
                        }
                        // Any link not matched above is loaded into the popup by hand, so true is
                        // returned to stop a second load.
                        view.loadUrl(request.url.toString())
                        true
                    }
                }
            } else {
                // Outside normal mode, only the exact login and error URLs are intercepted;
                // anything else is loaded into the popup.
                if (!loginAndErrorUrl(request.url.toString(), view)) view.loadUrl(request.url.toString())
                true
            }
        } else {
            // The game URL is stored and loaded in the main WebView in game mode, the popup is
            // closed, and control reaches the final return true.
            CommonWebView.setGameUrl(request.url.toString())
            gameUrlHandling(request.url.toString())
            view.webChromeClient?.onCloseWindow(view)
            mainActivity?.disableSwipeReload()
        }
        return true
    }

    /**
     * The flag is cleared before onCloseWindow so that the close fires only once per set.
     */
    override fun onPageFinished(view: WebView, url: String) {
        if (mainActivity?.shallCallWebChromeClientClose == true) {
            mainActivity?.shallCallWebChromeClientClose = false
            view.webChromeClient?.onCloseWindow(view)
        }

        // After this, the popup is in LIVE_CHAT_MODE, so its later links use the non-normal
        // branch. The injected script routes the page's window.close() calls to
        // JSBridge.closeWindow().
        if (AppConfig.liveChatUrl != null) {
            if (url.startsWith(AppConfig.liveChatUrl!!)) {
                WebViewMode.webViewMode = WebViewMode.LIVE_CHAT_MODE
                view.loadUrl("javascript: window.close = function () { JSBridge.closeWindow(); }")
            }
        }

        // Only an exact match counts; a query string or a trailing slash skips the login step.
        if (url == "${AppConfig.appDomain}/login") {
            mainActivity?.dismissFAB()
            mainActivity?.let { UserAuth.loginChromeUser(it) }
        }

        super.onPageFinished(view, url)
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
    }

    private fun toastAppNotInstalled() {
        Toast.makeText(
            mainActivity?.applicationContext,
            mainActivity?.resources?.getText(R.string.toast_app_not_install),
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Orientation is unlocked only when a SwipeRefreshLayout exists. Refreshing is stopped along
     * with disabling so that no spinner is left showing. The mode is set before the main WebView
     * starts loading the game URL.
     */
    private fun gameUrlHandling(url: String) {
        if (swipeRefreshLayout != null) {
            mainActivity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            if (swipeRefreshLayout.isEnabled) {
                swipeRefreshLayout.isEnabled = false
                swipeRefreshLayout.isRefreshing = false
            }
        }
        fab?.visibility = View.VISIBLE
        WebViewMode.webViewMode = WebViewMode.GAME_MODE
        CommonWebView.mainWebViewLoadUrl(url)
    }

    /**
     * Both recognised URLs return true, so the caller does not load them. On the error URL, the
     * popup stays open when KEEP_LOGGED_IN is true, since the login alert is shown over it
     * instead.
     */
    private fun loginAndErrorUrl(url: String, view: WebView): Boolean {
        if (url == AppConfig.appDomain + "/login") {
            view.stopLoading()
            view.webChromeClient?.onCloseWindow(view)
            mainActivity?.loadUrl(true)
            return true
        }
        if (url == AppConfig.appDomain + "/mredirect-error") {
            view.stopLoading()
            if (UserPref.read("KEEP_LOGGED_IN", false) == true) {
                mainActivity?.alertLogin()
            } else {
                view.webChromeClient?.onCloseWindow(view)
            }
            return true
        }
        return false
    }

    /**
     * The first prefix match returns the result of intentContactDetails, which returns true on
     * every path. Only a URISyntaxException lets the loop go on to later prefixes, after showing a
     * toast.
     */
    private fun intentContactToBrowser(url: String, view: WebView): Boolean {
        for (i in AppConfig.appIntentUrls!!) {
            if (url.startsWith(i)) {
                try {
                    return intentContactDetails(i, url, view)
                } catch (e: URISyntaxException) {
                    toastAppNotInstalled()
                }
            }
        }
        return false
    }

    /**
     * When the intent URL maps to a package, contentUrl is ignored: the installed app is launched,
     * or else its store page is opened if something can show it. Otherwise contentUrl is parsed as
     * an intent: URI.
     */
    private fun intentContactDetails(intentUrl: String, contentUrl: String, view: WebView) : Boolean {
        val packageName = CustomURLUtil.getPackageNameForAppIntent(intentUrl)

        if (packageName != null) {
            val packageManager = mainActivity?.packageManager
            val launchIntent = packageManager?.getLaunchIntentForPackage(packageName)
            if (launchIntent != null) {
                mainActivity?.startActivity(launchIntent)
            } else {
                val marketIntent = Intent(ACTION_VIEW)
                    .setData(Uri.parse("market://details?id=$packageName"))
                if (packageManager?.let { marketIntent.resolveActivity(it) } != null) {
                    mainActivity?.startActivity(marketIntent)
                }
            }
            mainActivity?.goBack()
            return true
        }
        val intent = Intent.parseUri(contentUrl, Intent.URI_INTENT_SCHEME)
        // Adding BROWSABLE and clearing the component and selector limits resolution to activities
        // whose filters accept browsable intents, rather than a target named in the URI.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        if (mainActivity?.packageManager?.let { intent.resolveActivity(it) } != null) {
            mainActivity.startActivity(intent)
            mainActivity.goBack()
            return true
        }
        val fallbackUrl = intent.getStringExtra("browser_fallback_url")
        // isNetworkUrl accepts only http and https fallbacks. The fallback loads into the popup
        // view before goBack.
        if (fallbackUrl != null && URLUtil.isNetworkUrl(fallbackUrl)) {
            view.loadUrl(fallbackUrl)
            mainActivity?.goBack()
            return true
        }
        // When nothing resolves and there is no usable fallback, the link is still treated as
        // handled.
        mainActivity?.goBack()
        return true
    }

    /**
     * Rebuilds the path on appDomain, dropping the query and fragment. For example, a matching
     * "<prefix>/a/b?c=1" gives contentDomain "/a/b" and loads appDomain + "/a/b". pathSegments are
     * decoded, so "%20" becomes a space. If mainWebViewData is null, nothing is loaded, but goBack
     * still runs and true is returned.
     */
    private fun intentDomainUrl(url: String): Boolean {
        var contentDomain = ""
        for (i in AppConfig.bk8DomainUrls!!) {
            if (url.startsWith(i)) {
                val contentUrl = Uri.parse(url)
                for (path in contentUrl.pathSegments) {
                    contentDomain += "/$path"
                }
                if (CommonWebView.mainWebViewData != null) {
                    val redirectedUrl = String.format("%s%s", AppConfig.appDomain, contentDomain)
                    CommonWebView.mainWebViewData!!.loadUrl(redirectedUrl)
                }
                mainActivity?.goBack()
                return true
            }
        }
        return false
    }
}
