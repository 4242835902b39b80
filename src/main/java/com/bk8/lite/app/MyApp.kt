/*
 * An Application subclass that keeps a static reference to itself so applicationContext() works
 * anywhere, and starts AppsFlyer with debug logging at launch.
 */
package com.bk8.lite.app

import android.app.Application
import android.content.Context

import com.appsflyer.AppsFlyerLib

class MyApp : Application() {
    init {
        instance=this
    }

    companion object {
        private var instance: MyApp? = null
        fun applicationContext() : Context {
            // Throws if called before this Application object has been constructed.
            return instance!!.applicationContext
        }
    }

    // AppsFlyer
    override fun onCreate() {
        super.onCreate()

        AppsFlyerLib.getInstance().setDebugLog(true)

        var appsFlyerDevKey = "YOUR_APPSFLYER_DEV_KEY"

        AppsFlyerLib.getInstance().init(appsFlyerDevKey, null, this)

        AppsFlyerLib.getInstance().start(this)
    }
}
