/*
 * Helpers for URLs met in the WebView: mapping app-link prefixes to package names, checking
 * whether an activity can open a URI, and getting file extensions and host names. It also routes
 * LINE login deep links. handleLineDeepLink picks a branch from the link's last path segment and
 * query. Depending on the branch it reloads MainActivity, saves the credentials in UserPref and
 * loads with the token, or passes a URL to CommonWebView's main web view.
 */
package com.bk8.lite.app.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils
import android.webkit.MimeTypeMap
import android.widget.Toast
import com.bk8.lite.app.MainActivity
import com.bk8.lite.app.R
import com.bk8.lite.app.components.CommonWebView
import com.bk8.lite.app.models.UserPref
import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL

object CustomURLUtil {
    private const val IS_UNDEFINED = "IS_UNDEFINED"

    fun getPackageNameForAppIntent(url: String): String? {
        val applicationPackages = hashMapOf(
            "weixin" to "com.tencent.mm",
            "zalo" to "com.zing.zalo",
            "https://t.me" to "org.telegram.messenger",
            "skype" to "com.skype.raider"
        )

        return applicationPackages[url]
    }

    fun getApkName(url: Uri): String? {
        return url.lastPathSegment
    }

    fun appInstalledOrNot(context: Context, uri: String): Boolean {
        val pm = context.packageManager
        // Any activity that can view the uri counts as installed
        val activities = pm.queryIntentActivities(
            Intent(Intent.ACTION_VIEW).setData(Uri.parse(uri)),
            PackageManager.MATCH_DEFAULT_ONLY
        )
        return activities.size > 0
    }

    fun handleLineDeepLink(
        urlString: String,
        mainActivity: MainActivity,
        isWebViewClient: Boolean
    ) {
        val uri = Uri.parse(urlString)

        // To handle line link (/deposit?externalLogin=true)
        if (urlString.endsWith("/deposit?externalLogin=true")) {
            mainActivity.loadUrl(true)
        } else if ("line-login" == uri.lastPathSegment) {
            // Login with line account
            // line-login?t=token&username=username

            val token = uri.getQueryParameter("t")
            val username = uri.getQueryParameter("username")
            if (token == IS_UNDEFINED || username == IS_UNDEFINED) {
                // line account not link
                mainActivity.loadUrl(true)
            } else {
                username?.let {
                    UserPref.write(
                        "USERNAME",
                        it
                    )
                }
                UserPref.write("PASSWORD", "line")
                // If "t" is missing, nothing is loaded, but the username and password markers are
                // still saved.
                token?.let { UserPref.write("ACCESS_TOKEN", it) }
                token?.let { mainActivity.loadUrl(it) }
            }
        } else if ("line-register" == uri.lastPathSegment) {
            // register for new line account
            val url = uri.getQueryParameter("url")
            val query = uri.encodedQuery

            // If url is valid but the query is null, nothing happens at all.
            if (url != null && url != IS_UNDEFINED) {
                if (query != null) {
                    // Drops the first four characters of the raw query, the length of "url=". So
                    // "url=https%3A%2F%2Fa.example" loads "https%3A%2F%2Fa.example", still
                    // percent-encoded.
                    CommonWebView.mainWebViewLoadUrl(
                        query.substring(4)
                    )
                }
            } else {
                mainActivity.loadUrl(true)
            }
        } else if ("line-link" == uri.lastPathSegment) {
            // link line account
            mainActivity.loadUrl(true)
            Toast.makeText(
                mainActivity,
                mainActivity.resources.getText(R.string.toast_success_link_line_account),
                Toast.LENGTH_LONG
            )
                .show()
        } else if (isWebViewClient) {
            // Links with any other last segment are loaded only when called from the web view
            // client; otherwise they are ignored.
            CommonWebView.mainWebViewLoadUrl(urlString)
        }
    }

    fun getExtension(path: String?): String? {
        if (path == null)
            return null

        // When MimeTypeMap gives an empty result, the fallback takes the text after the last dot:
        // "x.y.z" gives "z", a path ending in "." gives "", and a path with no dot gives null.
        val extension = MimeTypeMap.getFileExtensionFromUrl(path)
        if (!TextUtils.isEmpty(extension))
            return extension

        try {
            return if (path.contains(".")) path.substring(path.lastIndexOf(".") + 1, path.length) else null
        } catch (e: NullPointerException) {
            return null
        }
    }

    fun getDomainName(url: String): String {
        return try {
            val uri = URL(url)
            uri.host.removePrefix("www.")
        } catch (e: MalformedURLException) {
            "null"
        } catch (e: URISyntaxException) {
            "null"
        }
    }
}
