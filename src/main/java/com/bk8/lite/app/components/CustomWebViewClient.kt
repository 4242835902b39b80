/*
 * Serves as the WebViewClient of the main WebView and steers its loads. Image requests are fetched
 * through Glide and re-encoded, at a quality that depends on isWifiCon. Navigations are routed by
 * kind: mail links go to a mail app, the login page is reloaded, Facebook OAuth opens in a Custom
 * Tab, web URLs go to CustomURLUtil.handleLineDeepLink, and other schemes go to an app, a fallback
 * URL or the store. When a page finishes, the client may redirect to appDomain, clears history
 * when the activity asks for it, stops the refresh spinner and records the URL with the activity.
 */
package com.bk8.lite.app.components

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.browser.customtabs.CustomTabsIntent
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bk8.lite.app.MainActivity
import com.bk8.lite.app.R
import com.bk8.lite.app.models.WebViewMode
import com.bk8.lite.app.utils.AppConfig
import com.bk8.lite.app.utils.CustomURLUtil
import com.bumptech.glide.Glide

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URISyntaxException
import java.net.URLConnection
import java.util.concurrent.ExecutionException

/**
 * isWifiCon is fixed when the client is built, so the image quality chosen later does not follow
 * network changes.
 */
class CustomWebViewClient(
    private val activity: MainActivity,
    private val loadingIndicator: LoadingIndicator,
    private val swipeRefreshLayout: SwipeRefreshLayout,
    private val fab: FAB,
    private val isWifiCon: Boolean
): WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        if (loadingIndicator.visibility != View.VISIBLE) {
            loadingIndicator.visibility = View.VISIBLE
        }
    }

    // compress image by glide
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // A guessed MIME type, e.g. "image/png" for a .png name. It is only set when the path has
        // an extension; otherwise it is null and the request loads normally.
        val mimeType = if (!TextUtils.isEmpty(CustomURLUtil.getExtension(request.url.path)))
            // Example: a path ending in /a.jpg gives "image/jpeg", which the JPEG branch then
            // matches through endsWith("jpeg").
            URLConnection.guessContentTypeFromName(request.url.path)
        else
            null

        val url = request.url.toString()
        // disable to request favicon
        if (url.contains("favicon.ico"))
            // Any URL containing favicon.ico gets a response with no data, so the icon is never
            // fetched.
            return WebResourceResponse("image/png", null, null)

        return if (mimeType != null && mimeType.startsWith("image")) {
            var bitmap: Bitmap
            // WebView calls this off the UI thread, so the blocking submit().get() waits there
            // while Glide fetches and decodes the whole image.
            try {
                // override compression using glide
                bitmap = Glide.with(view).asBitmap().load(request.url.toString()).submit().get()
                val bos = ByteArrayOutputStream()
                // Image types other than JPEG and PNG, such as image/gif, fall through to the
                // default result and load normally.
                when {
                    mimeType.endsWith("jpg") || mimeType.endsWith("jpeg") -> {
                        // On Wi-Fi the quality is 100, otherwise 70. The PNG branch passes the
                        // same numbers, but PNG is lossless and Bitmap.compress ignores quality
                        // for it.
                        if (isWifiCon) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
                        }
                        else bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos)
                    }
                    mimeType.endsWith("png") -> {
                        if (isWifiCon) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)
                        }
                        else bitmap.compress(Bitmap.CompressFormat.PNG, 70, bos)
                    }
                    else -> return super.shouldInterceptRequest(view, request)
                }
                val bitmapData = bos.toByteArray()
                val bs = ByteArrayInputStream(bitmapData)
                // The re-encoded bytes are served under the guessed MIME type in place of the
                // original response.
                WebResourceResponse(mimeType, "UTF-8", bs)
            } catch (e: InterruptedException) {
                e.printStackTrace()
                super.shouldInterceptRequest(view, request)
            } catch (e: ExecutionException) {
                e.printStackTrace()
                super.shouldInterceptRequest(view, request)
            }
        } else {
            super.shouldInterceptRequest(view, request)
        }
    }

    /**
     * Every path returns true, so the WebView never loads a request on its own; any load comes
     * from a loadUrl call here or from CustomURLUtil.handleLineDeepLink.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url: Uri = request.url
        println("shouldOverrideUrlLoading $url")

        try {
            // open mail links in a mail app
            if (request.url.toString().contains("mailto:")) {
                val mail = request.url.toString().replace("mailto:", "")
                val emailIntent = Intent(
                    Intent.ACTION_SENDTO,
                    Uri.fromParts(
                        "mailto", mail,
                        null
                    )
                )
                try {
                    activity.startActivity(emailIntent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity.applicationContext,
                        activity.resources?.getText(R.string.toast_app_not_install),
                        Toast.LENGTH_SHORT).show()
                }
                return true
            }
            else if (request.url.toString() == AppConfig.appDomain + "/login" && WebViewMode.webViewMode != WebViewMode.GAME_MODE) {
                // Only an exact match of appDomain + "/login" outside GAME_MODE reaches this
                // branch. It shows the FAB, steps back one history entry and then loads the login
                // page.
                fab.visibility = View.VISIBLE
                view.goBack()
                view.loadUrl(AppConfig.appDomain + "/login")
                return true
            } else if (request.url.toString().contains("facebook.com") && request.url.toString().contains("oauth")) {
                val customTabsIntent = CustomTabsIntent.Builder()
                    .build()
                customTabsIntent.launchUrl(activity, request.url)
                return true
            } else if (URLUtil.isNetworkUrl(request.url.toString())) {
                // support line stickers and web links
                CustomURLUtil.handleLineDeepLink(request.url.toString(), activity, true)
            } else {
                // For non-web schemes, an installed app that accepts the URI as ACTION_VIEW is
                // tried first.
                val uri = Uri.parse(request.url.toString())
                val pm = activity.packageManager
                val appIntent = Intent(Intent.ACTION_VIEW).setData(uri)
                if (appIntent.resolveActivity(pm) != null) {
                    activity.startActivity(appIntent)
                    return true
                }
                if (request.url.toString().startsWith("intent:")) {
                    try {
                        // With component and selector cleared and CATEGORY_BROWSABLE added, the
                        // parsed intent resolves by its action and data among browsable
                        // activities, not to a component named in the URL.
                        val intent = Intent.parseUri(request.url.toString(), Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        if (intent.resolveActivity(activity.packageManager) != null) {
                            activity.startActivity(intent)
                            return true
                        }
                        // If no app can take the intent, the page's browser_fallback_url is loaded
                        // in this WebView when it is a web (http or https) address.
                        val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                        if (fallbackUrl != null && URLUtil.isNetworkUrl(fallbackUrl)) {
                            view.loadUrl(fallbackUrl)
                            return true
                        }
                        // If nothing else works, the store page for the intent's package opens
                        // when an app handles market URIs.
                        val marketIntent = Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("market://details?id=" + intent.getPackage()))
                        if (marketIntent.resolveActivity(pm) != null) {
                            activity.startActivity(marketIntent)
                            return true
                        }
                    } catch (e: URISyntaxException) {
                        Toast.makeText(activity.applicationContext,
                            activity.resources?.getText(R.string.toast_app_not_install),
                            Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } catch (exception: NullPointerException) {

        }

        // This is also reached when no handler matched, so an unhandled URL leaves the current
        // page as it is.
        return true
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // url.toString() turns a null url into the text "null". When the derived domain contains
        // "null" and appDomain is set, the app domain is loaded instead.
        val domainName = CustomURLUtil.getDomainName(url.toString())
        if (domainName?.contains("null") == true && AppConfig.appDomain != null) {
            view?.loadUrl(AppConfig.appDomain!!)
        }
        // clear webview history as soon as open homepage
        if (activity.getShouldClearHistory() || activity.getLastPageUrl()?.contains("external-login-success", ignoreCase = true) == true) {
            // getLastPageUrl still holds the previous page here, because setLastPageUrl runs at
            // the end of this method. For example, the page that finishes right after
            // external-login-success clears the history.
            view?.clearHistory()
            // The activity's main WebView is cleared too, in case view is another WebView. The
            // flag is then reset so later pages keep their history.
            activity.findViewById<WebView>(R.id.webView).clearHistory()
            activity.setShouldClearHistory(false)
        }
        // Stops any pull-to-refresh spinner once a page finishes, whatever its URL.
        swipeRefreshLayout.isRefreshing = false

        if (url != null) {
            activity.setLastPageUrl(url)
        }
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
    }
}
