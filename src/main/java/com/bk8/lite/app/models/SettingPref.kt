/*
 * Stores app-wide settings in one private SharedPreferences file named after the package plus
 * ".setting", under the string keys declared here. init must run before any other call. Until then
 * the holder is null, so reads and contain return null, and writes and clears do nothing. Every
 * write and removal uses commit, which saves to disk before returning.
 */
package com.bk8.lite.app.models

import android.content.Context
import android.content.SharedPreferences

object SettingPref {
    private var mSharedPref: SharedPreferences? = null
    const val NOTIFICATION_WIDGET = "NOTIFICATION_WIDGET"
    const val AFFILIATE_ID = "AFFILIATE_ID"
    const val SPLASH_AD_TIMESTAMP = "SPLASH_AD_TIMESTAMP"
    const val CLEAR_CACHE_TIMESTAMP = "CLEAR_CACHE_TIMESTAMP"
    const val LAST_CHECKED_VERSION_TIMESTAMP = "LAST_CHECKED_VERSION_TIMESTAMP"
    const val APP_DOMAIN_URL = "APP_DOMAIN_URL"
    const val DEFAULT_LANGUAGE = "DEFAULT_LANGUAGE"
    const val CURRENT_LANGUAGE = "CURRENT_LANGUAGE"
    const val COUNTRY = "COUNTRY"

    fun init(context: Context){
        // Only the first init creates the holder. Later calls keep it, even when given another
        // context.
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(context.packageName + ".setting", Context.MODE_PRIVATE)
        }
    }
    fun contain(key: String) = mSharedPref?.contains(key)
    /**
     * Returns defValue when the key is absent, and null before init.
     */
    fun read(key: String, defValue: String?): String?{
        return mSharedPref?.getString(key, defValue)
    }

    fun write(key: String, value: String) {
        val prefsEditor: SharedPreferences.Editor? = mSharedPref?.edit()
        prefsEditor?.putString(key, value)
        // commit blocks the calling thread until the write is stored.
        prefsEditor?.commit()
    }

    fun read(key: String, defValue: Boolean): Boolean? {
        return mSharedPref?.getBoolean(key, defValue)
    }

    fun write(key: String, value: Boolean) {
        val prefsEditor: SharedPreferences.Editor? = mSharedPref?.edit()
        prefsEditor?.putBoolean(key, value)
        prefsEditor?.commit()
    }

    fun read(key: String, defValue: Int): Int? {
        return mSharedPref?.getInt(key, defValue)
    }

    fun write(key: String, value: Int) {
        val prefsEditor: SharedPreferences.Editor? = mSharedPref?.edit()
        prefsEditor?.putInt(key, value)?.commit()
    }

    fun clear(key: String) {
        val prefsEditor: SharedPreferences.Editor? = mSharedPref?.edit()
        prefsEditor?.remove(key)?.commit()
    }

    fun clearAll() {
        val prefsEditor: SharedPreferences.Editor? = mSharedPref?.edit()
        // Removes every key in this settings file at once.
        prefsEditor?.clear()?.commit()
    }

}
