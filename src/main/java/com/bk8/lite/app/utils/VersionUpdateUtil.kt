/*
 * Decides whether to download a newer APK by comparing the running version string with target
 * versions using the versioncompare library. From settings, it asks for storage permissions,
 * starts a download from AppConfig.apkDownloadUrl, or shows an up-to-date toast. From splash, it
 * forces a download below the minimum version, offers an optional one only when the stored check
 * timestamp is 0, and otherwise opens the ads screen.
 */
package com.bk8.lite.app.utils

import android.Manifest
import android.content.Context
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.bk8.lite.app.R
import com.bk8.lite.app.SettingActivity
import com.bk8.lite.app.SplashActivity
import com.bk8.lite.app.models.SettingPref
import io.github.g00fy2.versioncompare.Version

object VersionUpdateUtil {
    fun checkVersionUpdate(activity: SettingActivity, context: Context, appVersion: String, latestVersion: String) {
        val currentAppVersion = Version(appVersion)
        if (currentAppVersion.isLowerThan(latestVersion)) {
            if (!PermissionUtils.checkExternalStoragePermission(activity)) {
                // Request code 2 identifies this request in the activity's permission callback;
                // this branch starts no download itself.
                ActivityCompat.requestPermissions(activity, arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ),
                    2)
            } else {
                AppConfig.apkDownloadUrl?.let { downloadUrl ->
                    FileDownloader.downloadApkFile(activity, context, downloadUrl)
                }
            }
        } else {
            Toast.makeText(context, activity.resources.getText(R.string.toast_latest_version), Toast.LENGTH_LONG).show()
        }
    }

    fun checkVersionUpdate(splashActivity: SplashActivity, applicationContext: Context?, appVersion: String, latestAppVersion: String?, minAppVersion: String?) {
        // The timestamp is in epoch seconds, and 0 means none stored; one older than 86400 seconds
        // is cleared and treated as 0, e.g. stored 1000 and now 90000 gives 89000.
        var lastCheckedTs = SettingPref.read("LAST_CHECKED_VERSION_TIMESTAMP", 0)

        val currentEpoch = System.currentTimeMillis() / 1000
        if (lastCheckedTs != 0) {
            val seconds: Int = currentEpoch.toInt() - lastCheckedTs!!
            if (seconds > 86400) {  // last checked time diff is more than 24 hrs
                SettingPref.clear("LAST_CHECKED_VERSION_TIMESTAMP")
                lastCheckedTs = 0
            }
        }
        // if app version is lower than minimum required version
        if (Version(appVersion).isLowerThan(minAppVersion)) {
            // Mandatory path passes true and the minimum version; if any of context, URL or
            // version is null, nothing runs and goAdsScreen is not called.
            applicationContext?.let { contextEx -> // download and install mandatory app update
                AppConfig.apkDownloadUrl?.let { downloadUrl ->
                    minAppVersion?.let { version ->
                        FileDownloader.downloadApkFile(splashActivity, contextEx, downloadUrl, version, true) }
                }
            }
            // if latest version is available and skipped not
        } else if (lastCheckedTs!= null && lastCheckedTs == 0 && Version(appVersion).isAtLeast(minAppVersion) && Version(appVersion).isLowerThan(latestAppVersion)) {
            // Optional path passes false and the latest version.
            applicationContext?.let { contextEx ->
                // download and install latest app update
                AppConfig.apkDownloadUrl?.let { downloadUrl ->
                    latestAppVersion?.let { version ->
                        FileDownloader.downloadApkFile(splashActivity, contextEx, downloadUrl, version, false) }
                }
            }
        } else {
            splashActivity.goAdsScreen()
        }
    }
}
