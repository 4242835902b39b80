/*
 * Holds one shared mode value, chosen from four constants; init resets it to normal.
 */
package com.bk8.lite.app.models

object WebViewMode {
    const val NORMAL_MODE = 0
    const val LIVE_CHAT_MODE = 1
    const val GAME_MODE = 2
    const val DIALOG_MODE = 3
    var webViewMode = NORMAL_MODE

    fun init(){
        webViewMode = NORMAL_MODE
    }
}
