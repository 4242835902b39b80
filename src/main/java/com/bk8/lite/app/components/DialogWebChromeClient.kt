/*
 * Hands a file input on FullscreenDialog's page to a camera-or-gallery chooser started from the
 * dialog. The dialog holds the pending callback until its result arrives.
 */
package com.bk8.lite.app.components

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.bk8.lite.app.FullscreenDialog

/**
 * The deposit / transfer dialog's chrome client: the page's file input, answered by
 * FullscreenDialog.onActivityResult under its INPUT_FILE_REQUEST_CODE.
 */
class DialogWebChromeClient(
    private val context: Context,
    activity: Activity,
    uploadMessage: ValueCallback<Array<Uri>>?,
    private val dialog: FullscreenDialog
) : WebChromeClient() {

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // A chooser still pending gets null first, releasing its input before the new callback
        // replaces it.
        dialog.access.mUploadMessage?.onReceiveValue(null)
        dialog.setMUploadMessage(filePathCallback)
        dialog.startActivityForResult(fileChooserIntent(context, dialog.createImageFile()), dialog.INPUT_FILE_REQUEST_CODE)
        // Returning true tells WebView that filePathCallback will be answered.
        return true
    }
}
