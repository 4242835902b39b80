// Stand-in for Huawei App Linking (no registry serves it): the link that launched the activity is
// handed to the success listener as its deep link (null when the launch carried no link).
package com.huawei.agconnect.applinking

import android.app.Activity
import android.net.Uri

class AGConnectAppLinking private constructor() {
    fun getAppLinking(activity: Activity) = LinkingTask(activity.intent?.data?.let { ResolvedLinkData(it) })

    companion object {
        private val instance = AGConnectAppLinking()

        @JvmStatic
        fun getInstance() = instance
    }
}

class ResolvedLinkData(val deepLink: Uri)

class LinkingTask internal constructor(private val result: ResolvedLinkData?) {
    fun addOnSuccessListener(listener: (ResolvedLinkData?) -> Unit): LinkingTask {
        listener(result)
        return this
    }
}
