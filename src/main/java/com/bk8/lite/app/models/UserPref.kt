/*
 * Holds user-related values in a separate private preferences file, named after the package plus
 * ".user", under the string keys declared here. As with the settings store, init must come first,
 * or every call returns null or does nothing. Writes default to apply, and isCommit set to true
 * switches them to a blocking commit. clear and clearAll always use apply.
 */
package com.bk8.lite.app.models

import android.content.Context
import android.content.SharedPreferences

object UserPref {
    private var mSharedPref: SharedPreferences? = null
    const val PASSWORD = "PASSWORD"
    const val USERNAME = "USERNAME"
    const val ACCESS_TOKEN = "ACCESS_TOKEN"
    const val KEEP_LOGGED_IN = "KEEP_LOGGED_IN"
    const val MEMBER_CURRENCY = "MEMBER_CURRENCY"
    const val ACCESS_TOKEN_UPDATED = "ACCESS_TOKEN_UPDATED"
    const val SKIP_BIOMETRIC = "SKIP_BIOMETRIC"
    const val BIOMETRIC = "BIOMETRIC"
    const val PRIVACY_MODE = "PRIVACY_MODE"

    fun init(context: Context){
        if (mSharedPref == null) {
            mSharedPref = context.getSharedPreferences(context.packageName + ".user", Context.MODE_PRIVATE)
        }
    }
    fun contain(key: String) = mSharedPref?.contains(key)
    fun read(key: String, defValue: String?): String?{
        return mSharedPref?.getString(key, defValue)
    }

    fun write(key: String, value: String, isCommit: Boolean = false) {
        val prefsEditor: SharedPreferences.Editor? = mSharedPref?.edit()
        prefsEditor?.putString(key, value)
        // With isCommit true, the value is stored before return. Otherwise apply updates memory at
        // once and saves in the background.
        if (isCommit){
            prefsEditor?.commit()
        }else{
            prefsEditor?.apply()
        }
    }

    fun read(key: String, defValue: Boolean): Boolean? {
        return mSharedPref?.getBoolean(key, defValue)
    }

    fun write(key: String, value: Boolean, isCommit: Boolean = false) {
        val prefsEditor: SharedPreferences.Editor? = mSharedPref?.edit()
        prefsEditor?.putBoolean(key, value)
        if (isCommit){
            prefsEditor?.commit()
        }else{
            prefsEditor?.apply()
        }
    }

    fun read(key: String, defValue: Int): Int? {
        return mSharedPref?.getInt(key, defValue)
    }

    fun write(key: String, value: Int, isCommit: Boolean = false) {
        val prefsEditor: SharedPreferences.Editor? = mSharedPref?.edit()
        prefsEditor?.putInt(key, value)
        if (isCommit){
            prefsEditor?.commit()
        }else{
            prefsEditor?.apply()
        }
    }

    fun clear(key: String) {
        val prefsEditor: SharedPreferences.Editor? = mSharedPref?.edit()
        // Removal is always asynchronous here, unlike the settings store.
        prefsEditor?.remove(key)?.apply()
    }

    fun clearAll() {
        val prefsEditor: SharedPreferences.Editor? = mSharedPref?.edit()
        prefsEditor?.clear()?.apply()
    }

}
