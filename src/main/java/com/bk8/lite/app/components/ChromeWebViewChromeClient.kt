package com.bk8.lite.app.components

import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bk8.lite.app.MainActivity
import com.bk8.lite.app.models.WebViewMode

/**
 * The popup web view's chrome client: closing the popup (also a page's window.close()) takes it off
 * the main web view and brings pull to refresh back. A game launched from the popup keeps game mode.
 */
class ChromeWebViewChromeClient(
    popup: WebView,
    mainWebView: WebView,
    swipeRefreshLayout: SwipeRefreshLayout,
    private val activity: MainActivity
) : WebChromeClient() {

    override fun onCloseWindow(window: WebView?) {
        CommonWebView.chromeWebViewClose()
        activity.enableSwipeReload()
        if (WebViewMode.webViewMode != WebViewMode.GAME_MODE) WebViewMode.webViewMode = WebViewMode.NORMAL_MODE
    }
}
