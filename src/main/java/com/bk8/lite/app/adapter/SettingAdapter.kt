/*
 * Backs the settings list by binding each Setting row according to its type. A "toggle" row reads
 * its state through isOn from UserPref or SettingPref, and writes changes back through toggle. Any
 * other row type runs press when tapped. A toggle can also post the biometric status with the
 * token, swap which launcher alias is enabled, or ask SettingActivity to start or close its
 * notification. An "appVersion" tap compares appVersion against AppConfig.latestAppVersion.
 */
package com.bk8.lite.app.adapter

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bk8.lite.app.R
import com.bk8.lite.app.SettingActivity
import com.bk8.lite.app.components.CommonWebView
import com.bk8.lite.app.models.Setting
import com.bk8.lite.app.models.SettingPref
import com.bk8.lite.app.models.UserPref
import com.bk8.lite.app.utils.AppConfig
import com.bk8.lite.app.utils.PostBiometricStatus
import com.bk8.lite.app.utils.VersionUpdateUtil

/**
 * One row a setting: a toggle shows and changes its stored state, a button acts on a tap, and a
 * notify row is a button marked as having news (an app update).
 */
class SettingAdapter(
    private val context: Context,
    private val activity: SettingActivity,
    private val settings: ArrayList<Setting>,
    private val token: String,
    private val appVersion: String
) : RecyclerView.Adapter<SettingAdapter.ViewHolder>() {

    /**
     * Each row's three views are looked up once, when the holder is created, and reused for every
     * setting it is rebound to.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val label: TextView = view.findViewById(R.id.settingLabel)
        val toggle: Switch = view.findViewById(R.id.settingToggle)
        val notify: ImageView = view.findViewById(R.id.settingNotify)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.setting_item, parent, false))

    override fun getItemCount() = settings.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val setting = settings[position]
        holder.label.text = setting.label
        holder.notify.visibility = if (setting.type == "notify") View.VISIBLE else View.GONE
        // The old listener is removed first. Otherwise, setting isChecked below on a recycled
        // holder would fire the previous row's listener and write that row's key.
        holder.toggle.setOnCheckedChangeListener(null)
        if (setting.type == "toggle") {
            holder.toggle.visibility = View.VISIBLE
            holder.toggle.isChecked = isOn(setting.key)
            holder.toggle.setOnCheckedChangeListener { _, checked -> toggle(setting.key, checked) }
            // A tap anywhere on a toggle row flips the switch, and that change reaches toggle
            // through the listener set just above.
            holder.itemView.setOnClickListener { holder.toggle.toggle() }
        } else {
            holder.toggle.visibility = View.GONE
            holder.itemView.setOnClickListener { press(setting.key) }
        }
    }

    /**
     * Every key other than "biometric" and "privacy" reads the notification widget flag, and "==
     * true" turns a null read into false.
     */
    private fun isOn(key: String) = when (key) {
        "biometric" -> UserPref.read(UserPref.BIOMETRIC, false)
        "privacy" -> UserPref.read(UserPref.PRIVACY_MODE, false)
        else -> SettingPref.read(SettingPref.NOTIFICATION_WIDGET, false)
    } == true

    /**
     * Keys not listed change nothing. Each case stores the new state before its side effect, so
     * isOn reflects it on the next bind.
     */
    private fun toggle(key: String, on: Boolean) {
        when (key) {
            "biometric" -> {
                UserPref.write(UserPref.BIOMETRIC, on)
                // The server is sent "1" for on and "0" for off, together with the session token.
                PostBiometricStatus.postStatus(if (on) "1" else "0", token)
            }
            "privacy" -> {
                UserPref.write(UserPref.PRIVACY_MODE, on)
                // Exactly one of the two launcher aliases stays enabled. Privacy on enables the
                // Privacy alias and disables the Normal one, and privacy off reverses both.
                setLauncherAlias("SplashActivityPrivacy", on)
                setLauncherAlias("SplashActivityNormal", !on)
            }
            "notification" -> {
                SettingPref.write(SettingPref.NOTIFICATION_WIDGET, on)
                if (on) activity.startNotification() else activity.closeNotification()
            }
        }
    }

    /**
     * DONT_KILL_APP keeps the running process alive while the component's enabled state changes.
     */
    private fun setLauncherAlias(name: String, enabled: Boolean) = context.packageManager.setComponentEnabledSetting(
        ComponentName("com.bk8.lite.app", "com.bk8.lite.app.$name"),
        if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )

    /**
     * When no latest version is known, the "appVersion" case passes the installed version as the
     * latest, so the check compares a version with itself.
     */
    private fun press(key: String) {
        when (key) {
            "clearCache" -> CommonWebView.clearAllWebViewCache()
            "clearData" -> {
                // Both stores are emptied, which removes the stored account and access token as
                // well as every setting.
                UserPref.clearAll()
                SettingPref.clearAll()
            }
            "appVersion" -> VersionUpdateUtil.checkVersionUpdate(
                activity, context, appVersion, AppConfig.latestAppVersion ?: appVersion
            )
        }
    }
}
