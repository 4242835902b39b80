/*
 * Starts downloads through the system DownloadManager and shows the dialogs around them, for
 * update packages and for QR images from a web page. The three downloadApkFile overloads differ by
 * calling screen: the main-screen one enqueues at once into the public Downloads folder, while the
 * splash and settings ones ask first, clear old packages, enqueue to one fixed file and register a
 * receiver keyed to that download's id. When that download completes, the receiver hides the
 * screen's loading view, turns the file into a URI with uriFromFile and passes it to the matching
 * showInstallAPKDialog. downloadQRImage either decodes a data URI and writes the PNG itself or
 * hands an ordinary URL to DownloadManager.
 */
package com.bk8.lite.app.utils

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.webkit.URLUtil
import android.widget.Toast

import androidx.core.content.FileProvider

import com.bk8.lite.app.MainActivity
import com.bk8.lite.app.R
import com.bk8.lite.app.SettingActivity
import com.bk8.lite.app.SplashActivity
import com.bk8.lite.app.components.LoadingIndicator
import com.bk8.lite.app.models.SettingPref

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

import pl.droidsonroids.gif.GifImageView

/**
 * Holds no fields, so every call builds its own requests, dialogs and receivers.
 */
object FileDownloader {

    /**
     * Enqueues the update at once, with no confirmation, and only tells the user it has begun;
     * this method does not watch for completion, so the user reaches the file through the system
     * notification shown when the download ends.
     */
    fun downloadApkFile(activity: MainActivity, url: String) {
        val request = DownloadManager.Request(Uri.parse(url))
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION)
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, CustomURLUtil.getApkName(Uri.parse(url)))
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        dm.enqueue(request)

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(activity.resources.getText(R.string.download_title))
        builder.setMessage(activity.resources.getText(R.string.download_apk_start))

        builder.setNegativeButton(activity.resources.getText(R.string.ok)) { dialog, _ ->
            dialog.dismiss()
        }

        builder.create().show()
    }

    /**
     * Asks before updating from the splash screen, using activity for dialogs and views and
     * mContext for storage folders and receiver registration. With isUrgent true there is no Later
     * button and the dialog cannot be cancelled, so Update is the only way out.
     */
    fun downloadApkFile(activity: SplashActivity, mContext: Context, url: String, latestVer: String, isUrgent: Boolean) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(activity.resources.getText(R.string.download_request_title))
        builder.setMessage(activity.resources.getText(R.string.download_request_message))
        builder.setCancelable(false)

        if (!isUrgent) {
            builder.setNegativeButton(activity.resources.getText(R.string.later)) { dialog, _ ->
                dialog.dismiss()
                // Stores the refusal time in whole seconds, narrowed to Int, e.g. 1234567890123 ms
                // becomes 1234567890.
                val timestamp = (System.currentTimeMillis() / 1000).toInt()
                SettingPref.write("LAST_CHECKED_VERSION_TIMESTAMP", timestamp)
                activity.goAdsScreen()
            }
        }

        builder.setPositiveButton(activity.resources.getText(R.string.update)) { _, _ ->
            activity.findViewById<GifImageView>(R.id.loadingGIF).visibility = View.VISIBLE

            // The name never changes, so each update lands on the same path in the app-specific
            // external Downloads folder, the same path the receiver later hands to the installer.
            val destination = File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "bk8.apk")

            // Remove previously downloaded APKs
            val dir: File? = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            // Deletes each file in that folder whose full path contains both the destination's
            // base name and ".apk", so an older package, including one already at the destination,
            // is removed before the new download starts.
            val list: Array<File> = File(dir?.absolutePath + "/").listFiles()
            list.forEach {
                if (it.toString().contains("bk8") && it.toString().contains(".apk")) it.delete()
            }

            val request = DownloadManager.Request(Uri.parse(url))
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION)
            request.setDestinationUri(Uri.parse("file://" + destination.absolutePath))

            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The returned id is captured by the receiver below so it reacts only to this download
            // and not to others finishing meanwhile.
            val id = dm.enqueue(request)

            // Each Update press registers one receiver on mContext, which stays registered until
            // its own download reports completion.
            mContext.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    // another download finished
                    if (intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return
                    // For the matching id it hides the GIF, then offers installation; if the
                    // callback context is null the dialog is skipped, but the receiver is still
                    // unregistered.
                    activity.findViewById<GifImageView>(R.id.loadingGIF).visibility = View.GONE
                    context?.let {
                        val uri = uriFromFile(it, destination)
                        showInstallAPKDialog(activity, uri)
                    }
                    mContext.unregisterReceiver(this)
                }
            }, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))

        }
        builder.create().show()
    }

    /**
     * Settings-screen variant of the splash flow: it always offers Cancel, records no timestamp
     * and shows a LoadingIndicator instead of the GIF.
     */
    fun downloadApkFile(activity: SettingActivity, mContext: Context, url: String) {

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(activity.resources.getText(R.string.download_request_title))
        builder.setMessage(activity.resources.getText(R.string.download_request_message))
        builder.setCancelable(false)

            builder.setPositiveButton(activity.resources.getText(R.string.yes)) { _, _ ->
            activity.findViewById<LoadingIndicator>(R.id.loadingIndicator).visibility = View.VISIBLE

            val destination = File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "bk8.apk")

            // Remove previously downloaded APKs
            val dir: File? = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            // Same cleanup of earlier packages as the splash flow, so the fixed destination starts
            // empty.
            val list: Array<File> = File(dir?.absolutePath + "/").listFiles()
            list.forEach {
                if (it.toString().contains("bk8") && it.toString().contains(".apk")) it.delete()
            }

            val request = DownloadManager.Request(Uri.parse(url))
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION)
            request.setDestinationUri(Uri.parse("file://" + destination.absolutePath))

            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The id ties the receiver below to this one download.
            val id = dm.enqueue(request)

            mContext.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    // another download finished
                    if (intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return
                    // Runs only after the id check, then offers installation and unregisters
                    // itself.
                    activity.findViewById<LoadingIndicator>(R.id.loadingIndicator).visibility = View.GONE
                    context?.let {
                        val uri = uriFromFile(it, destination)
                        showInstallAPKDialog(activity, uri)
                    }
                    mContext.unregisterReceiver(this)
                }
            }, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))

        }
        builder.setNegativeButton(activity.resources.getText(R.string.cancel)) { dialog, _ ->
            dialog.dismiss()
        }
        builder.create().show()
    }

    private fun uriFromFile(context: Context, file: File): Uri {
        val uri: Uri = when (Build.VERSION.SDK_INT) {
            in Build.VERSION_CODES.N..Int.MAX_VALUE -> FileProvider.getUriForFile(context, "com.bk8.lite.app.provider", file)
            else -> Uri.fromFile(file)
        }
        return uri
    }

    /**
     * Offers installation of the downloaded package: Yes passes the URI to the activity's
     * installAPK, No only dismisses. The dialog is shown only while the activity is not finishing,
     * since a finishing activity's window may no longer accept it.
     */
    private fun showInstallAPKDialog(activity: SettingActivity, uri: Uri) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(activity.resources.getText(R.string.install_request_title))
        builder.setMessage(activity.resources.getText(R.string.install_request_message))
        builder.setCancelable(false)

        builder.setPositiveButton(activity.resources.getText(R.string.yes)) { _, _ ->
            activity.installAPK(uri)
        }

        builder.setNegativeButton(activity.resources.getText(R.string.no)) { dialog, _ ->
            dialog?.dismiss()
        }

        val alertDialog = builder.create()
        if (!activity.isFinishing) {
            alertDialog.show()
        }

        // From O on, installing requires the user to allow this app as an unknown source; if that
        // is not yet granted, the settings screen for this package opens right away, on top of the
        // dialog just shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!activity.applicationContext.packageManager.canRequestPackageInstalls()) {
                // The data URI is "package:" followed by this app's package name, which opens the
                // setting for this app alone.
                val intent: Intent =
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(
                        Uri.parse(String.format("package:%s", activity.packageName))
                    )
                // The result comes back to the activity under request code 1234.
                activity.startActivityForResult(intent, 1234)
            }
        }
    }

    /**
     * Splash-screen copy of the settings version above, with the same Yes and No handling,
     * finishing check and permission redirect.
     */
    private fun showInstallAPKDialog(activity: SplashActivity, uri: Uri) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(activity.resources.getText(R.string.install_request_title))
        builder.setMessage(activity.resources.getText(R.string.install_request_message))
        builder.setCancelable(false)

        builder.setPositiveButton(activity.resources.getText(R.string.yes)) { _, _ ->
            activity.installAPK(uri)
        }

        builder.setNegativeButton(activity.resources.getText(R.string.no)) { dialog, _ ->
            dialog?.dismiss()
        }

        val alertDialog = builder.create()

        if (!activity.isFinishing) {
            alertDialog.show()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!activity.applicationContext.packageManager.canRequestPackageInstalls()) {
                val intent: Intent =
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(
                        Uri.parse(String.format("package:%s", activity.packageName))
                    )
                activity.startActivityForResult(intent, 1234)
            }
        }
    }

    /**
     * Saves a QR image after a one-second delay posted to the calling thread's looper, showing an
     * uncancellable progress dialog meanwhile. URLs starting with "data" are decoded and written
     * here; all others go to DownloadManager with the page's user agent.
     */
    fun downloadQRImage(activity: Activity, url: String, userAgent: String, contentDisposition: String, mimeType: String) {
        val dialog = ProgressDialog.show(activity, activity.resources.getText(R.string.download_title), activity.resources.getText(R.string.download_qr_start), true)
        dialog.setCancelable(false)

        val handler = Handler()
        handler.postDelayed({
            if (url.startsWith("data")) {
                // Takes everything after the first comma as Base64, e.g.
                // "data:image/png;base64,ABCD" gives "ABCD"; with no comma indexOf is -1 and the
                // whole string is decoded.
                val base64String: String =
                    url.substring(url.indexOf(",") + 1)
                val imageBytes: ByteArray = Base64.decode(base64String, Base64.DEFAULT)
                val inputStream: ByteArrayInputStream =
                    ByteArrayInputStream(imageBytes)
                // The bitmap is re-encoded below, so the saved file is PNG whatever format the
                // data held.
                val bitmap: Bitmap = BitmapFactory.decodeStream(inputStream)

                // Seconds since the epoch form the file name, e.g. qrCode_1234567890, so two saves
                // within the same second share a name.
                val time: Long = System.currentTimeMillis() / 1000
                var fos: OutputStream? = null

                // From Q on, the image is inserted through MediaStore into a subfolder of
                // Downloads instead of being written to a path directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val resolver: ContentResolver = activity.applicationContext.contentResolver
                    val contentValues: ContentValues = ContentValues()

                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, String.format("qrCode_%d", time))
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/bk8Lite")
                    val imageUri: Uri? = resolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues)
                    try {
                        // fos stays null if the insert returned no URI or opening failed, which
                        // the null check below turns into the failure toast.
                        fos = imageUri?.let { resolver.openOutputStream(it) }
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    }
                } else {
                    // Before Q, the file is written straight into the public Downloads subfolder;
                    // mkdir creates only that last folder level.
                    val imagesDir: String = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS
                    ).toString() + File.separator + "bk8Lite"
                    val file: File = File(imagesDir)

                    if (!file.exists())
                        file.mkdir()
                    val fileName: String = String.format("qrCode_%d.png", time)
                    val image: File = File(imagesDir, fileName)

                    try {
                        fos = FileOutputStream(image)
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    }
                    // Asks the media scanner to index the new path; the callback only prints the
                    // scanned path and URI.
                    MediaScannerConnection.scanFile(activity.applicationContext, arrayOf(image.toString()), null) { path, url ->
                        println("External Storage scanned $path && url : $url")
                    }
                }

                // The progress dialog closes before writing; use closes the stream even if
                // compress throws, and an IOException shows the failure toast instead of the
                // success dialog.
                if (fos != null) {
                    try {
                        dialog.dismiss()

                        fos.use {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                            it.flush()
                        }

                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle(activity.resources.getText(R.string.download_title))
                        builder.setMessage(activity.resources.getText(R.string.download_qr_end))
                        builder.setNegativeButton(activity.resources.getText(R.string.ok)) { dialog, _ ->
                            dialog.dismiss()
                        }
                        builder.create().show()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        Toast.makeText(activity, activity.resources.getText(R.string.toast_unable_download), Toast.LENGTH_LONG).show()
                    }
                } else {
                    dialog.dismiss()
                    Toast.makeText(activity, activity.resources.getText(R.string.toast_unable_download), Toast.LENGTH_LONG).show()
                }
                // Ends here so a data URI never reaches DownloadManager.
                return@postDelayed
            }

            val downloadManager: DownloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val parseUrl = Uri.parse(url)
            val request = DownloadManager.Request(parseUrl)
            // Builds the saved name from the URL, the Content-Disposition header and the MIME
            // type.
            val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val content = "Downloading $filename"

            request.addRequestHeader("User-Agent", userAgent)
            request.setTitle(filename)
            request.setDescription(content)
            // The notification shows while downloading and after completion, unlike the update
            // downloads, which notify only on completion.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
            downloadManager.enqueue(request)
            // The progress dialog closes as soon as the request is queued; the outcome is reported
            // only through the system notification.
            dialog.dismiss()
        }, 1000)
    }
}
