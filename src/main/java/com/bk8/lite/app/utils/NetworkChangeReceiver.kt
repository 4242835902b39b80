package com.bk8.lite.app.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.bk8.lite.app.components.CommonWebView

/**
 * Registered by MainActivity for connectivity changes: the main page reloads when the connection
 * comes back.
 */
class NetworkChangeReceiver : BroadcastReceiver() {
    private var wasOffline = false

    override fun onReceive(context: Context, intent: Intent) {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = connectivity.activeNetworkInfo?.isConnected == true
        if (online && wasOffline) CommonWebView.mainWebViewReload()
        wasOffline = !online
    }
}
