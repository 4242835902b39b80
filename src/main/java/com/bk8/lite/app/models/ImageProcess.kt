/*
 * Prepares the destination file for a camera capture under the app's private files directory. It
 * also records that file's URI for the screen chosen by the from argument.
 */
package com.bk8.lite.app.models

import android.content.Context
import android.net.Uri
import com.bk8.lite.app.FullscreenDialog
import com.bk8.lite.app.MainActivity
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

object ImageProcess {
    @Throws(IOException::class)
    fun createImageFile(context: Context, from: String): File {
        // Create an image file name
        val mainAccess = MainActivity.Access()
        val dialogAccess = FullscreenDialog.Access()
        // Names have one-second resolution, so two calls within the same second resolve to the
        // same file.
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFile = File(File(context.filesDir, "photos"), "$timeStamp.jpeg")

        // A same-named leftover is deleted so the capture starts empty; otherwise the photos
        // directory is created if missing. The image file itself is not created here.
        if (imageFile.exists()) imageFile.delete()
        else imageFile.parentFile?.mkdirs()

        // Only the exact string "main" targets MainActivity.Access; any other value goes to
        // FullscreenDialog.Access.
        if (from != "main") {
            dialogAccess.mCameraPhotoPath = Uri.fromFile(imageFile).toString()
        } else {
            mainAccess.mCameraPhotoPath = Uri.fromFile(imageFile).toString()
        }

        return imageFile
    }
}
