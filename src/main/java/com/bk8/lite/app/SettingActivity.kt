/*
 * Builds the settings screen: onCreate fills a fixed-order list of Setting rows and binds it to a
 * RecyclerView through SettingAdapter. The biometric row appears only with a stored access token
 * and a secured device. The app-version row's type depends on comparing the installed version with
 * AppConfig.latestAppVersion. The public methods install an APK, start or stop NotificationService
 * and its notification, toggle the loading indicator, and check device security.
 */
package com.bk8.lite.app

import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatDelegate
import androidx.biometric.BiometricManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bk8.lite.app.adapter.SettingAdapter
import com.bk8.lite.app.components.LoadingIndicator
import com.bk8.lite.app.components.NotificationService
import com.bk8.lite.app.models.Setting
import com.bk8.lite.app.models.UserPref
import com.bk8.lite.app.utils.AppConfig
import io.github.g00fy2.versioncompare.Version

class SettingActivity : Activity() {

    private var loadingIndicator: LoadingIndicator? = null
    /**
     * Rows in display order, handed as the same list object to SettingAdapter.
     */
    internal var settings: ArrayList<Setting> = ArrayList()
    /**
     * Stays null if the package lookup fails; then no adapter is created and the list shows
     * nothing.
     */
    private var appVersion:String? = null

    companion object {
        /**
         * Row type strings stored in each Setting; TYPE_NOTIFY marks the version row when a newer
         * version exists.
         */
        private const val TYPE_TOGGLE = "toggle"
        private const val TYPE_BUTTON = "button"
        private const val TYPE_NOTIFY = "notify"
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Set before super.onCreate and setContentView so the inflated layout uses this theme.
        if(AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            setTheme(R.style.AppTheme)
        }

        super.onCreate(savedInstanceState)

        // assign view
        setContentView(R.layout.setting_list)
        loadingIndicator = findViewById(R.id.loadingIndicator)

        var adapter: SettingAdapter? = null
        var titleSpan: String

        // get accessToken
        val token = UserPref.read("ACCESS_TOKEN", null)

        // Needs a non-empty token plus a biometric or device credential; with a token and only a
        // PIN set, hasPasscode is true and the row is added.
        if (token != null && token.isNotEmpty()) {

            if(hasBioAuth() || hasPasscode()){
                // biometric auth
                titleSpan = resources.getText(R.string.privacy_authentication).toString()
                settings.add(Setting("biometric", titleSpan, TYPE_TOGGLE))
            }
        }

        // privacy mode
        titleSpan = resources.getText(R.string.privacy_mode).toString()
        settings.add(Setting("privacy", titleSpan, TYPE_TOGGLE))

        // notification widget
        titleSpan = resources.getText(R.string.notification_widget).toString()
        settings.add(Setting("notification", titleSpan, TYPE_TOGGLE))

        // clear cache
        titleSpan = resources.getText(R.string.clear_cache).toString()
        settings.add(Setting("clearCache", titleSpan, TYPE_BUTTON))

        // clear data
        titleSpan = resources.getText(R.string.clear_data).toString()
        settings.add(Setting("clearData", titleSpan, TYPE_BUTTON))

        // app version
        try {
            appVersion = packageManager.getPackageInfo(packageName, 0).versionName

            // With versionName "1.2.0" and latest "1.3.0" the row becomes TYPE_NOTIFY; an equal or
            // higher version gives TYPE_BUTTON, with the same label either way.
            if(Version(appVersion).isLowerThan(AppConfig.latestAppVersion)){
                titleSpan = resources.getText(R.string.app_version).toString() + ": " + appVersion
                settings.add(Setting("appVersion", titleSpan, TYPE_NOTIFY))

            }else{
                titleSpan = resources.getText(R.string.app_version).toString() + ": " + appVersion
                settings.add(Setting("appVersion", titleSpan, TYPE_BUTTON))
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        (appVersion)?.let{

            // A null token becomes an empty string for the adapter; an empty stored token is
            // passed as it is.
            adapter = if(token != null) {
                SettingAdapter(applicationContext, this, settings, token, it)

            }else{
                SettingAdapter(applicationContext, this, settings, "", it)
            }
        }

        findViewById<RecyclerView>(R.id.settingList).adapter = adapter
        findViewById<RecyclerView>(R.id.settingList).layoutManager = LinearLayoutManager(this)

        // button event
        findViewById<ImageButton>(R.id.settingClose).setOnClickListener{
            // The close button behaves exactly like the system back action.
            onBackPressed()
        }
    }

    fun installAPK(uri: Uri){
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
        intent.data = uri
        // Needed because the intent is started from the application context rather than an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Lets the installer read a content URI owned by this app.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            applicationContext.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // A missing installer is only logged; the user sees nothing.
            e.printStackTrace()
        }
    }

    fun startNotification(){
        startService(Intent(this, NotificationService::class.java))
    }

    fun closeNotification() {
        // close notification cancel the foreground service
        stopService(Intent(this, NotificationService::class.java))

        // close notification as well
        val notificationManager = applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Cancels only the notification posted with this id, so it must match the id it was posted
        // with.
        notificationManager.cancel(101)
    }

    fun toggleLoadingIndicator(visibility: Int){
        // Takes View visibility constants; does nothing before onCreate has found the indicator.
        loadingIndicator?.visibility = visibility
    }

    // check has bio auth
    fun hasBioAuth():Boolean {
        val biometricManager = BiometricManager.from(applicationContext)
        // False when there is no hardware or nothing is enrolled, since anything other than
        // BIOMETRIC_SUCCESS fails.
        return biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
    }

    // check has pass code
    fun hasPasscode():Boolean{
        val keyguardManager = applicationContext.getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // From API 23 this counts a PIN, pattern or password; older devices use the keyguard
            // check instead.
            keyguardManager.isDeviceSecure
        } else {
            keyguardManager.isKeyguardSecure
        }
    }
}
