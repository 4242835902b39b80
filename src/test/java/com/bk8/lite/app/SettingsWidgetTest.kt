/*
 * Robolectric tests of SettingActivity's rows and of the ongoing notification widget. Settings are
 * opened the way the page does it, through the openSetting bridge action, and rows are found by
 * their label text in the RecyclerView. The tests check which rows exist for a given login and
 * device security, what a click on each row stores, starts or stops, and the update row's
 * permission, dialog and download steps. The widget part checks that NotificationService's remote
 * views broadcast to BroadcastSender, which opens MainActivity on the chosen page or relaunches
 * the app when no domain is set.
 */
package com.bk8.lite.app

import android.Manifest
import android.app.DownloadManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.hardware.biometrics.BiometricManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.FrameLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bk8.lite.app.api.receiver.BroadcastSender
import com.bk8.lite.app.components.CommonWebView
import com.bk8.lite.app.components.NotificationService
import com.bk8.lite.app.models.JSBridge
import com.bk8.lite.app.models.SettingPref
import com.bk8.lite.app.models.UserPref
import com.bk8.lite.app.utils.AppConfig
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowToast

class SettingsWidgetTest : AppTest() {

    /** SettingActivity as the page's openSetting action starts it from MainActivity. */
    private fun openSetting(main: MainActivity = startMain()): SettingActivity {
        // Clearing first makes nextStartedActivity return the activity started by openSetting and
        // not one left over from startMain.
        shadowOf(app).clearNextStartedActivities()
        JSBridge(app, main).postMessage("{\"action\":\"openSetting\",\"data\":{}}")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(SettingActivity::class.java.name, intent.component?.className)
        // setup() runs the lifecycle up to resume so the list gets laid out, and settle(100) lets
        // its rows bind before they are read.
        val setting = Robolectric.buildActivity(SettingActivity::class.java, intent).setup().get()
        settle(100)
        return setting
    }

    private fun rows(setting: SettingActivity): List<View> {
        val list = setting.findViewById<RecyclerView>(R.id.settingList)
        // childCount counts the views the RecyclerView has laid out, not its adapter's items, so
        // every row has to fit on screen for the label lists to be complete.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun labels(setting: SettingActivity) = rows(setting).map { it.findViewById<TextView>(R.id.settingLabel).text.toString() }

    /**
     * startsWith lets a label with appended text, such as "App version: 1.0.0", match its string
     * resource; single throws if no row or several rows match.
     */
    private fun row(setting: SettingActivity, label: Int) =
        rows(setting).single { it.findViewById<TextView>(R.id.settingLabel).text.startsWith(app.getString(label)) }

    private fun toggle(row: View) = row.findViewById<Switch>(R.id.settingToggle)

    /**
     * A token from siteToken() is treated by the backend as the demo account, which the biometric
     * test relies on when it reads that account's flag.
     */
    private fun logIn() = UserPref.write(UserPref.ACCESS_TOKEN, siteToken())

    /**
     * Expected labels in display order, without the authentication row.
     */
    private val plainRows = listOf("Privacy mode", "Notification widget", "Clear cache", "Clear data", "App version: 1.0.0")

    @Test
    fun theAuthenticationRowNeedsALoggedInUserAndBiometricsOrAScreenLock() {
        val main = startMain()
        val biometrics = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        val withRow = listOf("Biometric / passcode login") + plainRows
        keyguard.setIsDeviceSecure(true)
        // Logged out, the row stays hidden even on a secure device.
        assertEquals(plainRows, labels(openSetting(main)))

        logIn()
        biometrics.setCanAuthenticate(false)
        keyguard.setIsDeviceSecure(false)
        // Logged in, with neither biometrics nor a screen lock, the row stays hidden; the next two
        // checks show that either one alone is enough.
        assertEquals(plainRows, labels(openSetting(main)))
        keyguard.setIsDeviceSecure(true)
        assertEquals(withRow, labels(openSetting(main)))
        keyguard.setIsDeviceSecure(false)
        biometrics.setCanAuthenticate(true)
        assertEquals(withRow, labels(openSetting(main)))
    }

    @Test
    fun biometricToggleStoresTheFlagAndPostsItForTheToken() {
        logIn()
        val row = row(openSetting(), R.string.privacy_authentication)
        // Reads the backend's stored flag, a string "1" or "0", as the app last posted it.
        val bioEnabled = { backend.accounts["demo"].asJsonObject["bioEnabled"].asString }
        assertFalse(toggle(row).isChecked)

        // A click on the row itself, not on its switch, is expected to flip the switch, store the
        // flag and post it.
        row.performClick()
        assertTrue(toggle(row).isChecked)
        assertEquals(true, UserPref.read(UserPref.BIOMETRIC, false))
        // The post is asynchronous, so the test waits for the backend's copy to change.
        Launch.runUntil { bioEnabled() == "1" }

        row.performClick()
        assertEquals(false, UserPref.read(UserPref.BIOMETRIC, true))
        Launch.runUntil { bioEnabled() == "0" }
    }

    @Test
    fun privacyModeSwapsTheLauncherAliasAndBack() {
        val row = row(openSetting(), R.string.privacy_mode)
        // Reads the enabled state of a component under the app's package by class name; here the
        // two launcher aliases.
        val state = { name: String -> app.packageManager.getComponentEnabledSetting(ComponentName(app, "com.bk8.lite.app.$name")) }

        row.performClick()
        assertEquals(true, UserPref.read(UserPref.PRIVACY_MODE, false))
        // With privacy mode on, only the privacy alias is enabled; turning it off restores the
        // normal alias.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("SplashActivityPrivacy"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("SplashActivityNormal"))

        row.performClick()
        assertEquals(false, UserPref.read(UserPref.PRIVACY_MODE, true))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("SplashActivityPrivacy"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("SplashActivityNormal"))
    }

    @Test
    fun notificationToggleShowsTheStoredStateAndStopsAndStartsTheWidget() {
        // The preference is set before the service is created, so the widget is up (notification
        // id 101) before the row is shown.
        SettingPref.write(SettingPref.NOTIFICATION_WIDGET, true)
        Robolectric.buildService(NotificationService::class.java).create()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertNotNull(notifications.getNotification(101))
        val row = row(openSetting(), R.string.notification_widget)
        assertTrue(toggle(row).isChecked)

        row.performClick()
        assertEquals(false, SettingPref.read(SettingPref.NOTIFICATION_WIDGET, true))
        // nextStoppedService returns what stopService recorded, so switching off must stop the
        // service and remove notification 101.
        assertEquals(NotificationService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertNull(notifications.getNotification(101))

        row.performClick()
        assertEquals(true, SettingPref.read(SettingPref.NOTIFICATION_WIDGET, false))
        // Switching back on stores the flag and starts the service again.
        assertEquals(NotificationService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun clearRowsEmptyTheWebCacheAndTheStoredAccountAndSettings() {
        logIn()
        UserPref.write(UserPref.USERNAME, "demo")
        val setting = openSetting()
        row(setting, R.string.clear_cache).performClick()
        // Clear cache must reach the shared WebView kept in CommonWebView.mainWebViewData.
        assertTrue(shadowOf(CommonWebView.mainWebViewData).wasClearCacheCalled())

        // Clear data must wipe both UserPref and SettingPref, shown by the token, the username and
        // the country all reading null.
        row(setting, R.string.clear_data).performClick()
        assertNull(UserPref.read(UserPref.ACCESS_TOKEN, null))
        assertNull(UserPref.read(UserPref.USERNAME, null))
        assertNull(SettingPref.read(SettingPref.COUNTRY, null))
    }

    @Test
    fun behindTheLatestVersionTheRowAsksForStorageThenOffersTheDownload() {
        // A latest version of 1.3.0 against the app's 1.0.0 makes the version row show its notify
        // marker.
        backend.config.add("latest-version-platform", JsonObject().apply { addProperty("android", "1.3.0"); addProperty("ios", "1.3.0") })
        val setting = openSetting()
        val row = row(setting, R.string.app_version)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.settingNotify).visibility)

        // Without storage permission, the first click only requests WRITE_EXTERNAL_STORAGE with
        // request code 2 and shows no dialog.
        row.performClick()
        val asked = shadowOf(setting).lastRequestedPermission
        assertEquals(2, asked.requestCode)
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // Once the permission is granted, the same click offers the download, and confirming it
        // must enqueue exactly one DownloadManager request.
        row.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.download_request_title), shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(100)
        assertEquals(1, shadowOf(app.getSystemService(DownloadManager::class.java)).requestCount)
    }

    @Test
    fun atTheLatestVersionTheRowToastsIt() {
        val row = row(openSetting(), R.string.app_version)
        // Without a newer version in the config, the marker is hidden and a click only shows the
        // latest-version toast.
        assertEquals(View.GONE, row.findViewById<View>(R.id.settingNotify).visibility)
        row.performClick()
        assertEquals(app.getString(R.string.toast_latest_version), ShadowToast.getTextOfLatestToast())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun theServiceShowsTheOngoingWidgetWithFiveShortcutsToBroadcastSender() {
        // Creating the service must put notification 101 in the foreground with the ongoing flag.
        val service = Robolectric.buildService(NotificationService::class.java).create().get()
        assertEquals(101, shadowOf(service).lastForegroundNotificationId)
        val notification = shadowOf(service).lastForegroundNotification
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)

        // View id to the intentTo extra each button must send; the myAcc button sends "myAccount".
        val shortcuts = mapOf(R.id.deposit to "deposit", R.id.transfer to "transfer", R.id.withdraw to "withdraw",
            R.id.promotion to "promotion", R.id.myAcc to "myAccount")
        // Both the compact and the expanded layout are checked.
        for (views in listOf(notification.contentView, notification.bigContentView)) {
            // Inflating the remote views into a real layout makes each button's click fire its
            // pending intent, which Robolectric records as a broadcast.
            val shown = views.apply(app, FrameLayout(app))
            for ((id, target) in shortcuts) {
                // Cleared for each button, so single() sees only that button's broadcast.
                shadowOf(app).clearBroadcastIntents()
                shown.findViewById<View>(id).performClick()
                val sent = shadowOf(app).broadcastIntents.single()
                assertEquals(BroadcastSender::class.java.name, sent.component?.className)
                assertEquals(target, sent.getStringExtra("intentTo"))
            }
        }
    }

    @Test
    fun withADomainEachShortcutOpensMainActivityWithItsPage() {
        AppConfig.setAppDomain(backend.url)
        // Each intentTo value mapped to the load extra it must produce; "myAccount" turns into
        // "myAcc", the reverse of the button mapping above.
        val pages = mapOf("deposit" to "deposit", "transfer" to "transfer", "withdraw" to "withdraw",
            "promotion" to "promotion", "myAccount" to "myAcc")
        for ((target, page) in pages) {
            // onReceive is called directly with a plain Intent, so no broadcast delivery is
            // involved.
            BroadcastSender().onReceive(app, Intent().putExtra("intentTo", target))
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, opened.component?.className)
            assertEquals(page, opened.getStringExtra("load"))
            // FLAG_ACTIVITY_CLEAR_TASK is expected, so the opened MainActivity replaces any task
            // already running.
            assertTrue(opened.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        }
    }

    @Test
    fun withNoDomainAShortcutRelaunchesTheAppWithThePagePending() {
        // With an empty domain, the app is relaunched through its launcher component in a new
        // task, and the page waits in CommonWebView.navigatePath.
        AppConfig.setAppDomain("")
        BroadcastSender().onReceive(app, Intent().putExtra("intentTo", "withdraw"))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component, opened.component)
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals("withdraw", CommonWebView.navigatePath)
    }
}
