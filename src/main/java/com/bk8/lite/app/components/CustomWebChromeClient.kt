/*
 * Manages the browser-chrome side of the main WebView. It moves fullscreen video views into the
 * activity's fullscreen container and back, hides the loading indicator near the end of a load,
 * and hands popup windows to CommonWebView. Once progress passes 50, onProgressChanged may reload
 * the activity once to pick up a stored access token, and otherwise forwards pending CommonWebView
 * navigation flags to loadToTheUrl. customView and customViewCallback pair onShowCustomView with
 * onHideCustomView, and onlyTriggeredOnce limits the token reload to one attempt for the life of
 * this client.
 */
package com.bk8.lite.app.components

import android.graphics.Bitmap
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bk8.lite.app.MainActivity
import com.bk8.lite.app.R
import com.bk8.lite.app.models.UserPref
import com.bk8.lite.app.utils.AppConfig

open class CustomWebChromeClient(
    private val activity: MainActivity,
    private val loadingIndicator: LoadingIndicator,
    private val mainWebView: WebView,
    private val swipeRefreshLayout: SwipeRefreshLayout,
    private val fab: FAB
) : WebChromeClient() {

    private var customView: View? = null
    private var customViewCallback: CustomViewCallback? = null
    /**
     * Looked up once at construction; if the layout has no such view it is null, and the add,
     * remove and visibility calls below do nothing.
     */
    private var fullscreenContainer: FrameLayout? = activity.findViewById(R.id.fullscreenContainer)
    private var onlyTriggeredOnce = false

    override fun onHideCustomView() {
        if (customView == null) return

        fullscreenContainer?.removeView(customView)
        fullscreenContainer?.visibility = View.GONE
        customView = null
        // The callback is told only after the view is detached and the field cleared, so a
        // repeated call stops at the null check above.
        customViewCallback?.onCustomViewHidden()
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        if (customView != null) {
            onHideCustomView()
            return
        }

        customView = view
        customViewCallback = callback
        fullscreenContainer?.addView(customView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        fullscreenContainer?.visibility = View.VISIBLE
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    override fun getDefaultVideoPoster(): Bitmap? {
        // A small 25 by 15 bitmap replaces the default poster shown before a video plays.
        return Bitmap.createBitmap(25, 15, Bitmap.Config.RGB_565)
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)

        if (newProgress > 85 && loadingIndicator.visibility != View.GONE) {
            loadingIndicator.visibility = View.GONE
        }

        if (newProgress > 50) {
            if (!onlyTriggeredOnce) {
                // reload once when a stored access token exists but the config has no auth token yet
                val currentToken = UserPref.read("ACCESS_TOKEN", null)
                if (!currentToken.isNullOrEmpty()) {
                    if (AppConfig.authToken.isNullOrEmpty()) {
                        // Set whenever a stored token exists and AppConfig has none, even when
                        // KEEP_LOGGED_IN is off, so this branch runs at most once per client.
                        onlyTriggeredOnce = true
                        if (UserPref.read("KEEP_LOGGED_IN", false) == true) {
                            UserPref.write("ACCESS_TOKEN_UPDATED", true, true)
                            activity.loadUrl(true)
                            // Returning here skips the CommonWebView navigation checks for this
                            // progress update.
                            return
                        }
                    }
                }
            }

            // These flags are checked on every progress update above 50, not just the first one.
            if (CommonWebView.isLoadToLogin) {
                CommonWebView.loadToTheUrl("login")
            }

            if (CommonWebView.isLoadToDeposit) {
                CommonWebView.loadToTheUrl("deposit")
            }

            if (CommonWebView.isLoadToTransfer) {
                CommonWebView.loadToTheUrl("transfer")
            }

            if (CommonWebView.isLoadToWithdraw) {
                CommonWebView.loadToTheUrl("withdraw")
            }

            if (CommonWebView.isLoadToPromotion) {
                CommonWebView.loadToTheUrl("promotion")
            }

            if (CommonWebView.isLoadToMyAcc) {
                CommonWebView.loadToTheUrl("myAcc")
            }
        }
    }

    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        // disable swipe to refresh when showing chrome webview
        swipeRefreshLayout.isEnabled = false
        // enable hardware acceleration for the popup window
        activity.window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )
        CommonWebView.initialChromeWebView(view, mainWebView, activity, swipeRefreshLayout, resultMsg, fab)
        // Returning true accepts the popup; the WebView completes it only when resultMsg is sent
        // with the new WebView, which is left to CommonWebView.initialChromeWebView.
        return true
    }

}
