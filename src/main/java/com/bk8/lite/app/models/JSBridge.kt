/*
 * Receives messages from web page JavaScript through WebView's JavaScript interface and turns them
 * into preference writes, a network call and screen actions. postMessage parses a JSON envelope
 * holding an action name and a data object, then dispatches on the action. Login, logout and
 * session expiry update UserPref, recompute CustomUserAgent and refresh the main web view's user
 * agent. Each instance is bound to either MainActivity or FullscreenDialog; closeWindow and
 * shareContent route to whichever one is set.
 */
package com.bk8.lite.app.models

import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.Context
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.biometric.BiometricManager
import com.bk8.lite.app.FullscreenDialog
import com.bk8.lite.app.MainActivity
import com.bk8.lite.app.R
import com.bk8.lite.app.api.Api
import com.bk8.lite.app.api.RetrofitClient
import com.bk8.lite.app.api.UserAuth
import com.bk8.lite.app.components.CommonWebView
import com.bk8.lite.app.utils.PostBiometricStatus
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class JSBridge {
    /**
     * Set by both constructors, so it is always available, unlike the two host fields.
     */
    internal var mContext: Context
    /**
     * Only one of mActivity and mDialog is assigned, depending on the constructor used; reading
     * the other throws UninitializedPropertyAccessException.
     */
    internal lateinit var mActivity: MainActivity
    internal lateinit var mDialog: FullscreenDialog

    constructor(c: Context, a: MainActivity) {
        mContext = c
        mActivity = a
    }

    constructor(c: Context, d: FullscreenDialog) {
        mContext = c
        mDialog = d
    }

    /**
     * Runs on a WebView background thread, not the UI thread. Expects {"action": ..., "data":
     * {...}}; a missing action, data object or field that an action reads throws JSONException and
     * stops handling that message. Actions that use mActivity need the MainActivity constructor;
     * otherwise the access throws and lands in the generic catch. Unrecognized actions are
     * ignored.
     */
    @JavascriptInterface
    fun postMessage(msg: String) {
        try {
            val jsonObject = JSONObject(msg)
            val action = jsonObject.getString("action")
            val json = jsonObject.getJSONObject("data")

            when (action) {
                "languageChanged" -> SettingPref.write("CURRENT_LANGUAGE", json.getString("langKey"))
                "login" -> {
                    // Preference writes and activity callbacks are posted to the UI thread, so
                    // updateToken and initOneSignal see the credentials and token stored just
                    // above.
                    mActivity.runOnUiThread {
                        UserPref.write("USERNAME", json.getString("username"))
                        UserPref.write("PASSWORD", json.getString("password"))
                        UserPref.write("KEEP_LOGGED_IN", json.getBoolean("keepLoggedIn"))
                        UserPref.write("ACCESS_TOKEN", json.getString("accessToken"))

                        // isNull is true for both a missing key and a JSON null, so an absent
                        // currency leaves the previously stored value in place.
                        if (!json.isNull("currency")) {
                            UserPref.write("MEMBER_CURRENCY", json.getString("currency"))
                        }

                        SettingPref.clear("AFFILIATE_ID")

                        mActivity.updateToken()
                        mActivity.setShouldClearHistory(true)
                        mActivity.initOneSignal()
                    }

                    // Asks the server for the account's biometric status using the new access
                    // token; the safe calls mean nothing is enqueued if either step yields null.
                    val call: Call<ResponseBody>? = RetrofitClient.getRetrofitInstance().create(Api::class.java)
                            ?.getBiometric("Bearer ${json.getString("accessToken")}")
                    call?.enqueue(object: Callback<ResponseBody>{
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                            if (response.isSuccessful && response.body() != null) {
                                val status = response.body()?.string()
                                // Only a body of exactly "0" on a device with usable biometrics
                                // shows the opt-in prompt; any other body, an error status or a
                                // failed request changes nothing. OK stores BIOMETRIC true and
                                // posts "1", Cancel stores false and posts "0".
                                if (status == "0") {
                                    if (hasBioAuth()) {
                                        AlertDialog.Builder(mActivity).apply {
                                            setTitle(mActivity.resources.getText(R.string.biometric_title))
                                            setMessage(mActivity.resources.getText(R.string.biometric_content))
                                            setPositiveButton(mActivity.resources.getText(R.string.ok)) { dialog, _ ->
                                                UserPref.write("BIOMETRIC", true)
                                                PostBiometricStatus.postStatus("1", json.getString("accessToken"))
                                                dialog.dismiss()
                                            }
                                            setNegativeButton(mActivity.resources.getText(R.string.cancel)) { dialog, _ ->
                                                UserPref.write("BIOMETRIC", false)
                                                PostBiometricStatus.postStatus("0", json.getString("accessToken"))
                                                dialog.dismiss()
                                            }
                                        }.create().show()
                                    }
                                }
                            }
                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                        }
                    })

                    // Recomputes the marker from stored login data and the biometric flag, then
                    // applies it to the main web view.
                    CustomUserAgent.init(mContext)
                    CommonWebView.mainWebViewReInitUserAgent()
                }
                "bioAuth" -> {
                    mActivity.authenticateUser()
                }
                "logout" -> {
                    mActivity.cancelTokenTimer()
                    // When BIOMETRIC is on, only the access token is dropped, so the stored
                    // username and password remain for later login; otherwise all user preferences
                    // are cleared. The user agent is recomputed afterwards to match.
                    val keepLoggedIn = UserPref.read("BIOMETRIC", false)!!

                    if (!keepLoggedIn) UserPref.clearAll()
                    else UserPref.clear("ACCESS_TOKEN")

                    CustomUserAgent.init(mActivity)
                    CommonWebView.mainWebViewReInitUserAgent()
                    mActivity.updateToken()
                }
                "sessionExpired" -> {
                    val keepLoggedIn = UserPref.read("KEEP_LOGGED_IN", false)!!

                    // With KEEP_LOGGED_IN true, nothing is cleared and UserAuth logs in again
                    // instead.
                    if (!keepLoggedIn) {
                        mActivity.cancelTokenTimer()
                        mActivity.dismissFAB()

                        val useBiometric = UserPref.read("BIOMETRIC", false)!!

                        // Same rule as logout: biometric users lose only the token. The user agent
                        // is recomputed only in the full-clear branch, because clearing just the
                        // token leaves USERNAME, PASSWORD and BIOMETRIC, the only inputs to the
                        // marker, unchanged.
                        if (!useBiometric) {
                            UserPref.clearAll()
                            CustomUserAgent.init(mContext)
                            CommonWebView.mainWebViewReInitUserAgent()
                        } else UserPref.clear("ACCESS_TOKEN")

                        mActivity.updateToken()
                        Toast.makeText(mContext, mActivity.resources.getText(R.string.toast_session_expired), Toast.LENGTH_LONG).show()
                    } else {
                        UserAuth.loginUser(mActivity)
                        mActivity.dismissFAB()
                        Toast.makeText(mContext, mActivity.resources.getText(R.string.toast_auto_login_in_progress), Toast.LENGTH_LONG).show()
                    }
                }
                "redirectDeposit" -> CommonWebView.directToMainFromRegister()
                "hideLuckyWheel" -> CommonWebView.mainWebViewSyncCookie()
                "shareContent" -> {
                    // Both hosts are checked independently, so the share goes to whichever one
                    // this bridge was built with.
                    if (this::mActivity.isInitialized)
                        mActivity.shareReferralInfo(json.getString("msg"), json.getString("url"))
                    if (this::mDialog.isInitialized)
                        mDialog.shareReferralInfo(json.getString("msg"), json.getString("url"))
                }
                "openSetting" -> mActivity.directToSettingPage()
                "toggleSideMenu" -> {
                    // Any state other than "open" re-enables swipe reload.
                    if ("open" == json.getString("state")) {
                        mActivity.disableSwipeReload()
                    } else {
                        mActivity.enableSwipeReload()
                    }
                }
                "registerPageDisableRefresh", "gameListDisableRefresh" -> {
                    // Both page types share one flag: status true blocks swipe reload, false
                    // restores it.
                    if (json.getBoolean("status")) {
                        mActivity.disableSwipeReload()
                    } else {
                        mActivity.enableSwipeReload()
                    }
                }
                "toggleDialog" -> {
                    if (json.getBoolean("state")) {
                        mActivity.disableSwipeReload()
                    } else {
                        mActivity.enableSwipeReload()
                    }
                }
            }
        } catch (e: JSONException) {
            // JSON problems print a stack trace; anything else, including access to an unset host,
            // prints only its message.
            e.printStackTrace()
        } catch (e: Exception) {
            println(e.localizedMessage)
        }
    }

    @JavascriptInterface // to close fullscreen dialog
    fun closeWindow() {
        // Prefers the dialog when this bridge belongs to one; otherwise MainActivity goes back.
        if (this::mDialog.isInitialized)
            mDialog.goBack()
        else mActivity.goBack()
    }

    /**
     * Same test as CustomUserAgent: only BIOMETRIC_SUCCESS counts as usable biometrics.
     */
    private fun hasBioAuth(): Boolean {
        val biometricManager = BiometricManager.from(mContext)
        return when (biometricManager.canAuthenticate()) {
            BiometricManager.BIOMETRIC_SUCCESS -> true
            else -> false
        }
    }

    private fun hasPasscode(): Boolean {
        val keyguardManager = mContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return keyguardManager.isDeviceSecure
    }
}
