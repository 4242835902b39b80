package com.bk8.lite.app.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bk8.lite.app.MainActivity
import java.io.File

/**
 * The main web view's chrome client, with the page's file input: the chooser's result comes back
 * to MainActivity.onActivityResult under its INPUT_FILE_REQUEST_CODE.
 */
class MainWebChromeClient(
    private val activity: MainActivity,
    uploadMessage: ValueCallback<Array<Uri>>?,
    loadingIndicator: LoadingIndicator,
    mainWebView: WebView?,
    swipeRefreshLayout: SwipeRefreshLayout,
    fab: FAB
) : CustomWebChromeClient(activity, loadingIndicator, mainWebView!!, swipeRefreshLayout, fab) {

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // A chooser still waiting gets nothing, so its page input is released
        activity.access.mUploadMessage?.onReceiveValue(null)
        activity.setMUploadMessage(filePathCallback)
        activity.startActivityForResult(fileChooserIntent(activity, activity.createImageFile()), activity.INPUT_FILE_REQUEST_CODE)
        return true
    }
}

/**
 * The camera, whose shot goes to photoFile through the app's FileProvider, and the gallery, in one
 * chooser.
 */
internal fun fileChooserIntent(context: Context, photoFile: File?): Intent {
    val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    if (photoFile != null) {
        camera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, "com.bk8.lite.app.provider", photoFile))
    }
    val gallery = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
    return Intent.createChooser(gallery, null).putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))
}
