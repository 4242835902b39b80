/*
 * Logs in again with the username and password held in UserPref, and checks an access token
 * against the member-account endpoint; both calls go through Retrofit with asynchronous callbacks.
 * The login entry points differ only in what runs with the new token once it is saved:
 * MainActivity reloads the page with it, while SplashActivity just keeps it stored. A token check
 * refreshes the currency and biometric flags on success. On a 401 it runs the caller's step and
 * then sends MainActivity's JSBridge a sessionExpired message. Network failures are only printed.
 */
package com.bk8.lite.app.api

import com.bk8.lite.app.MainActivity
import com.bk8.lite.app.SplashActivity
import com.bk8.lite.app.api.request.LoginRequest
import com.bk8.lite.app.api.response.LoginData
import com.bk8.lite.app.api.response.MemberAccountData
import com.bk8.lite.app.components.CommonWebView
import com.bk8.lite.app.models.JSBridge
import com.bk8.lite.app.models.UserPref
import com.bk8.lite.app.utils.AppConfig
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Logs in again with the stored account, and checks a token against the member account.
 */
object UserAuth {
    /**
     * Prefix for the Authorization header; the trailing space separates the scheme from the token.
     */
    private const val BEARER = "Bearer "

    fun loginUser(activity: MainActivity) = login { token -> activity.runOnUiThread { activity.loadUrl(token) } }

    fun loginUser(activity: SplashActivity) = login { }

    /**
     * For a popup or game that reached the login page: the popup closes and the main page logs in,
     * which starts the session timer again.
     */
    fun loginChromeUser(activity: MainActivity) = login { token ->
        activity.runOnUiThread {
            // goBack runs first to close the popup, and only then does the main page load with the
            // new token.
            activity.goBack()
            activity.loadUrl(token)
        }
    }

    /**
     * An expired token ends the session; when it is renewed, the page follows after the login.
     */
    fun checkUserJWT(activity: MainActivity, token: String, page: String) =
        checkToken(activity, token) { CommonWebView.navigatePath = page }

    fun checkUserJWTSession(activity: MainActivity, token: String) = checkToken(activity, token) { }

    /**
     * No request is made when either the username or the password is missing. onToken never runs
     * on a failure, an unsuccessful status or a body without a token.
     */
    private fun login(onToken: (String) -> Unit) {
        val username = UserPref.read(UserPref.USERNAME, null) ?: return
        val password = UserPref.read(UserPref.PASSWORD, null) ?: return
        val api = RetrofitClient.getRetrofitInstance().create(Api::class.java)
        // A missing fingerprint or random code is sent as an empty string rather than null.
        api.postLogin(AppConfig.fingerprint ?: "", AppConfig.randomCode ?: "", LoginRequest(username, password))
            .enqueue(object : Callback<LoginData> {
                override fun onResponse(call: Call<LoginData>, response: Response<LoginData>) {
                    val token = response.body()?.token
                    if (response.isSuccessful && token != null) {
                        // The token is saved before onToken runs, so anything reading ACCESS_TOKEN
                        // from then on sees the new one.
                        UserPref.write(UserPref.ACCESS_TOKEN, token, true)
                        onToken(token)
                    }
                }

                override fun onFailure(call: Call<LoginData>, t: Throwable) {
                    System.err.println(t.message)
                }
            })
    }

    private fun checkToken(activity: MainActivity, token: String, onExpired: () -> Unit) {
        val api = RetrofitClient.getRetrofitInstance().create(Api::class.java)
        api.getMemberAccountData(BEARER + token).enqueue(object : Callback<MemberAccountData> {
            override fun onResponse(call: Call<MemberAccountData>, response: Response<MemberAccountData>) {
                val account = response.body()
                if (response.isSuccessful && account != null) {
                    UserPref.write(UserPref.MEMBER_CURRENCY, account.currency)
                    // bioEnabled is compared as a string: only "1" stores true, and any other
                    // value, null included, stores false.
                    UserPref.write(UserPref.BIOMETRIC, account.bioEnabled == "1")
                } else if (response.code() == 401) {
                    // onExpired runs on the callback's thread before the message is queued on the
                    // UI thread, so checkUserJWT's navigatePath is already set when the page
                    // handles the expiry.
                    onExpired()
                    // the same as the page's sessionExpired action
                    activity.runOnUiThread {
                        JSBridge(activity, activity).postMessage("{\"action\":\"sessionExpired\",\"data\":{}}")
                    }
                }
            }

            override fun onFailure(call: Call<MemberAccountData>, t: Throwable) {
                System.err.println(t.message)
            }
        })
    }
}
