/*
 * A full-screen DialogFragment that hosts a web view set up by CommonWebView, with a toolbar, a
 * close button and a back-key handler, and returns file-chooser results to that web view. Upload
 * state lives in the Access holder. Outside code stores the pending callback through
 * setMUploadMessage, and createImageFile records where a camera photo will be written.
 * onActivityResult then delivers the chosen URI array (or null) to that callback once and clears
 * it. The close button and back key set WebViewMode to GAME_MODE, goBack sets DIALOG_MODE, and
 * onDestroy reloads through CommonWebView and destroys the dialog's web view.
 */
package com.bk8.lite.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment

import com.bk8.lite.app.components.CommonWebView
import com.bk8.lite.app.components.LoadingIndicator
import com.bk8.lite.app.models.WebViewMode

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class FullscreenDialog : DialogFragment(), View.OnClickListener {

    /**
     * onActivityResult acts only on results carrying this request code.
     */
    internal val INPUT_FILE_REQUEST_CODE = 1
    /**
     * Read from the "Category" argument in onCreate and handed to CommonWebView when the view is
     * built; null when no arguments were set.
     */
    private var pageCategory: String? = null
    /**
     * Assigned in onCreateView, so goBack must not run before the view exists or reading it
     * throws.
     */
    private lateinit var toolbar: CardView
    /**
     * Mutable upload state, public so other code can read or replace the holder.
     */
    var access = Access()

    companion object {
        fun newInstance(): FullscreenDialog {
          return FullscreenDialog()
        }
    }

    /**
     * The data URI wins when present; RESULT_OK with no data falls back to the stored camera path;
     * any other result code, or a missing camera path, sends null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // No waiting callback or a different request means there is nothing to deliver.
        if (requestCode != INPUT_FILE_REQUEST_CODE || access.mUploadMessage == null) {
            return
        }
        var results: Array<Uri>? = null
        if (resultCode == Activity.RESULT_OK) {
            if (intent == null || intent.dataString == null) {
                if (access.mCameraPhotoPath != null) {
                    results = arrayOf(Uri.parse(access.mCameraPhotoPath))
                }
            } else {
                val dataString = intent.dataString
                if (dataString != null) {
                    results = arrayOf(Uri.parse(dataString))
                }
            }
        }
        // Cleared after one delivery so a later result cannot fire the same callback twice.
        access.mUploadMessage?.onReceiveValue(results)
        access.mUploadMessage = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // apply the app theme in night mode
        if(AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            // Sets the theme on the host activity's context; skipped when the fragment is not
            // attached.
            context?.setTheme(R.style.AppTheme)
        }

        super.onCreate(savedInstanceState)

        // style the dialog as full screen
        this.setStyle(STYLE_NORMAL, R.style.FullscreenDialogTheme)

        pageCategory = this.arguments?.getString("Category")
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.fullscreen_dialog, container, false)

        val loadingIndicator = v.findViewById<LoadingIndicator>(R.id.loading_view)
        val closeButton = v.findViewById<ImageView>(R.id.fullscreen_dialog_close)
        val toolbarTitle = v.findViewById<TextView>(R.id.toolbarTitle)
        // Kept as a field because goBack shows it again later; the other views are only passed to
        // CommonWebView.
        toolbar = v.findViewById(R.id.dialogCardView)

        // bind button events
        closeButton.setOnClickListener(this)

        // Runs only while attached to an activity, and passes the upload callback's value at this
        // moment, null unless it was set before the view was built.
        activity?.applicationContext?.let {
            CommonWebView.initialDialogWebView(
                it, requireActivity(), this, v, loadingIndicator, toolbar, pageCategory, toolbarTitle, access.mUploadMessage)
        }

        return v
    }

    override fun onDestroy() {
        super.onDestroy()

        // The reload and destroy run only while CommonWebView still holds a dialog web view.
        CommonWebView.dialogWebViewData?.let {
            // reload CommonWebView
            CommonWebView.chromeWebViewReload()
            CommonWebView.dialogWebViewData!!.destroy()
        }
    }

    override fun onResume() {
        super.onResume()

        // Android device back button
        val dialog = dialog
        if (dialog != null) {
            // Returning true consumes the back key, so the dialog's default cancel does not also
            // run. The mode is reset to GAME_MODE, as the close button does.
            dialog.setOnKeyListener(object:DialogInterface.OnKeyListener {
                override fun onKey(dialogInterface: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dismiss()
                        WebViewMode.webViewMode = WebViewMode.GAME_MODE
                        return true
                    }
                    return false
                }
            })
        }
    }

    /**
     * Only the close button is handled; any other id does nothing.
     */
    override fun onClick(view: View?) {

        when(view?.id) {
            R.id.fullscreen_dialog_close -> {
                WebViewMode.webViewMode = WebViewMode.GAME_MODE // reset to initial webview
                dismiss()
            }
        }
    }

    /**
     * Back Button
     */
    fun goBack() {
        // Posted so the navigation and toolbar change run on the WebView's UI thread.
        // DIALOG_MODE records that the dialog went back.
        CommonWebView.dialogWebViewData?.post {
            CommonWebView.dialogWebViewData?.goBack()
            toolbar.visibility = View.VISIBLE

            // mark that the webview has gone back
            WebViewMode.webViewMode = WebViewMode.DIALOG_MODE
        }
    }

    /**
     * Share referral information
     */
    fun shareReferralInfo(info: String, url: String){

        // The text is the info, a blank line, then the url; info "Join" and url "u" give
        // "Join\n\nu".
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, "$info\n\n$url")
            type = "text/plain"
        }

        // Throws ActivityNotFoundException if no app handles ACTION_SEND.
        startActivity(sendIntent)
    }

    // fileupload
    fun createImageFile(): File? {
        val context = context

        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // Null when not attached; createTempFile then falls back to the system temp directory.
        val storageDir = context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        var image: File? = null

        try {
            // Uses the timestamp as the prefix and adds random characters before ".jpg", so two
            // calls in the same second still get distinct files.
            image = File.createTempFile(timeStamp, ".jpg", storageDir)

        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Stored as a file URI string so onActivityResult can pass it straight to Uri.parse; none
        // when the file could not be made.
        access.mCameraPhotoPath = image?.let { Uri.fromFile(it).toString() }
        // Null when creation failed, matching the cleared camera path.
        return image
    }

    /**
     * Holds the web view's pending file callback and the URI string of the camera photo file.
     */
    class Access{
        var mUploadMessage: ValueCallback<Array<Uri>>? = null
        var mCameraPhotoPath: String? = null
    }

    fun setMUploadMessage(msg: ValueCallback<Array<Uri>>?) {
        access.mUploadMessage = msg
    }

    /**
     * Overwrites the value from createImageFile; onActivityResult feeds whatever is stored here to
     * Uri.parse.
     */
    fun setMCameraPhotoPath(path: String) {
        access.mCameraPhotoPath = path
    }

    fun getMCameraPhotoPath(): String? {
        return access.mCameraPhotoPath
    }

}
