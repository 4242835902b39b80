package com.bk8.lite.app.components

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.cardview.widget.CardView

import com.bk8.lite.app.models.WebViewMode
import com.bk8.lite.app.utils.AppConfig

class CustomDialogWebViewClient(val context: Context, private val loadingIndicator: LoadingIndicator, private val cardView: CardView): WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        loadingIndicator.visibility = View.VISIBLE
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // hide the card and switch the web view mode when navigating to the live chat
        if (AppConfig.liveChatUrl != null && request.url.toString().startsWith(AppConfig.liveChatUrl!!)) {
            cardView.visibility = View.GONE
            // Set before the reload below, so code that reads WebViewMode already sees LIVE_CHAT_MODE when
            // the chat page starts loading.
            WebViewMode.webViewMode = WebViewMode.LIVE_CHAT_MODE
        }

        // Loading here and returning true keeps every link, the chat included, inside this dialog
        // WebView.
        view.loadUrl(request.url.toString())
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        loadingIndicator.visibility = View.GONE

        // route window.close() of the live chat page to the JS bridge
        if (AppConfig.liveChatUrl != null && url != null) {
            if (url.startsWith(AppConfig.liveChatUrl!!)) {
                // Runs after each finished chat page, because every fresh page load restores the
                // browser's own window.close. This only works if an object named JSBridge is
                // exposed to this WebView.
                view?.loadUrl("javascript: window.close = function () { JSBridge.closeWindow(); }")
            }
        }
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        Toast.makeText(context,"Got Error! $error", Toast.LENGTH_SHORT).show()
    }
}
