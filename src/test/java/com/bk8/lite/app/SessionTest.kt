/*
 * Robolectric tests of how MainActivity and its helpers log in, renew, end and forget a session
 * against the loopback site backend. Each test seeds UserPref or SettingPref, starts MainActivity
 * (or SplashActivity), triggers UserAuth, the session timer or a JSBridge message, then checks
 * stored preferences, the WebView's last URL, toasts or dialogs. Asynchronous work is awaited with
 * Launch.runUntil on a stored value, or with settle. In some tests the account is stored after
 * startMain, so the startup session check does not see it.
 */
package com.bk8.lite.app

import android.app.KeyguardManager
import android.content.DialogInterface
import android.webkit.CookieManager
import android.webkit.WebView
import com.bk8.lite.app.api.UserAuth
import com.bk8.lite.app.components.CommonWebView
import com.bk8.lite.app.models.CustomUserAgent
import com.bk8.lite.app.models.JSBridge
import com.bk8.lite.app.models.SettingPref
import com.bk8.lite.app.models.UserPref
import com.bk8.lite.app.utils.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowToast
import kotlin.concurrent.thread

class SessionTest : AppTest() {

    /**
     * "demo" with the default password is the pair the first test expects the backend to accept;
     * any other password, as in aRefusedAccountChangesNothing, should be refused.
     */
    private fun storeAccount(password: String = "demo-pass") {
        UserPref.write(UserPref.USERNAME, "demo")
        UserPref.write(UserPref.PASSWORD, password)
    }

    /**
     * The null default lets tests tell a missing token apart from any stored value.
     */
    private fun token() = UserPref.read(UserPref.ACCESS_TOKEN, null)

    /**
     * Robolectric's WebView shadow only records the URL of the latest loadUrl call and loads
     * nothing, so this is what the activity asked for.
     */
    private fun pageUrl(main: MainActivity) = shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl

    /**
     * data is spliced in raw, so it must already be JSON text; the default "{}" sends an empty
     * payload.
     */
    private fun bridge(main: MainActivity, action: String, data: String = "{}") =
        JSBridge(app, main).postMessage("""{"action":"$action","data":$data}""")

    @Test
    fun aGoodAccountGetsATokenAndTheMainPageLogsInWithIt() {
        storeAccount()
        val main = startMain()
        UserAuth.loginUser(main)
        Launch.runUntil { token() != null }
        settle(200)
        // With a stored token "abc", the expected page is backend.url +
        // "/external-login-success?t=abc&loginid=demo&isMobile=true&isHomePage=true"; token() is
        // read again here, so the URL must carry the token that was stored.
        assertEquals(backend.url + "/external-login-success?t=${token()}&loginid=demo&isMobile=true&isHomePage=true", pageUrl(main))
    }

    @Test
    fun aRefusedAccountChangesNothing() {
        storeAccount(password = "wrong")
        val main = startMain()
        // Captured before the login so the last assertion proves that a refused login loads no
        // page.
        val page = pageUrl(main)
        UserAuth.loginUser(main)
        settle()
        assertNull(token())
        assertEquals(page, pageUrl(main))
    }

    @Test
    fun theSessionTimerEndsAnExpiredSession() {
        storeAccount()
        // "expired" is not a token the backend issued, so its /cashmarket/api/member/ calls answer
        // 401, which is expected to end the session.
        UserPref.write(UserPref.ACCESS_TOKEN, "expired")
        startMain()
        // The wait is on the username, since ending the session without biometrics is expected to
        // wipe the account as well as the token.
        Launch.runUntil { UserPref.read(UserPref.USERNAME, null) == null }
        assertNull(token())
        assertEquals(app.getString(R.string.toast_session_expired), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anExpiredSessionWithBiometricsKeepsTheAccount() {
        storeAccount()
        UserPref.write(UserPref.BIOMETRIC, true)
        UserPref.write(UserPref.ACCESS_TOKEN, "expired")
        startMain()
        Launch.runUntil { token() == null }
        assertEquals("demo", UserPref.read(UserPref.USERNAME, null))
    }

    @Test
    fun anExpiredTokenBeforeADepositIsRenewedWhenKeptLoggedIn() {
        // The activity starts before anything is stored, so only the direct checkUserJWT call
        // below sees the expired token.
        val main = startMain()
        storeAccount()
        UserPref.write(UserPref.KEEP_LOGGED_IN, true)
        UserPref.write(UserPref.ACCESS_TOKEN, "expired")
        UserAuth.checkUserJWT(main, "expired", main.PAGE_DEPOSIT)
        // Renewal counts only once the token is neither the seeded value nor cleared.
        Launch.runUntil { token() != "expired" && token() != null }
        assertEquals(app.getString(R.string.toast_auto_login_in_progress), ShadowToast.getTextOfLatestToast())
        // The requested page is kept in CommonWebView.navigatePath for after the renewal.
        assertEquals("deposit", CommonWebView.navigatePath)
    }

    @Test
    fun aValidTokenKeepsTheCurrencyAndTheBiometricFlag() {
        // siteToken() is used as a token the backend maps to the demo account, so the
        // member-account call answers with the two properties added next.
        val token = siteToken()
        // The backend's member-account answer copies these string properties from the account
        // object, so they set what the app reads back.
        backend.accounts["demo"].asJsonObject.addProperty("bioEnabled", "1")
        backend.accounts["demo"].asJsonObject.addProperty("currency", "THB")
        UserPref.write(UserPref.ACCESS_TOKEN, token)
        startMain()
        Launch.runUntil { UserPref.read(UserPref.MEMBER_CURRENCY, null) == "THB" }
        assertEquals(true, UserPref.read(UserPref.BIOMETRIC, false))
        assertEquals(token, token())
    }

    @Test
    fun bridgeLoginStoresTheAccountAndOffersBiometricLogin() {
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(true)
        // Seeded so the test can show that a bridge login clears the affiliate id.
        SettingPref.write(SettingPref.AFFILIATE_ID, "AFF42")
        val token = siteToken()
        val main = startMain()
        bridge(main, "login", """{"username":"demo","password":"demo-pass","keepLoggedIn":true,"accessToken":"$token","currency":"MYR"}""")
        settle()
        assertEquals("demo", UserPref.read(UserPref.USERNAME, null))
        assertEquals("MYR", UserPref.read(UserPref.MEMBER_CURRENCY, null))
        assertNull(SettingPref.read(SettingPref.AFFILIATE_ID, null))
        assertEquals(";SP2LiteApp;HasLoginData", CustomUserAgent.userAgentMode)

        val offer = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.biometric_title), shadowOf(offer).title)
        // The positive button is expected to post the flag; the backend stores it as a string,
        // which the wait compares with "1".
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Launch.runUntil { backend.accounts["demo"].asJsonObject["bioEnabled"].asString == "1" }
        assertEquals(true, UserPref.read(UserPref.BIOMETRIC, false))
    }

    @Test
    fun bridgeLoginWithoutACurrencyStoresTheRest() {
        val token = siteToken()
        val main = startMain()
        // WebView calls the bridge on its own thread
        thread { bridge(main, "login", """{"username":"demo","password":"demo-pass","keepLoggedIn":false,"accessToken":"$token"}""") }.join()
        settle(200)
        // Stops the token timer that this login is expected to start.
        main.cancelTokenTimer()
        assertEquals("demo", UserPref.read(UserPref.USERNAME, null))
        assertEquals(token, token())
    }

    @Test
    fun theSiteCookiesAreReadByTheirWholeNames() {
        AppConfig.setAppDomain(backend.url)
        // "xt", "xfr" and "ref" end with the names "t", "fr" and "f", so the three asserts hold
        // only if each cookie name is matched whole and not as a suffix.
        listOf("xt=other", "t=token", "ref=r", "f=print", "xfr=x", "fr=code").forEach { CookieManager.getInstance().setCookie(AppConfig.appDomain, it) }
        assertEquals("token", AppConfig.authToken)
        assertEquals("print", AppConfig.fingerprint)
        assertEquals("code", AppConfig.randomCode)
    }

    @Test
    fun bridgeLogoutForgetsTheAccountUnlessBiometricsKeepIt() {
        val main = startMain()
        storeAccount()
        UserPref.write(UserPref.ACCESS_TOKEN, "token")
        // Without the biometric flag, logout removes the username; with it (the second half), only
        // the token goes.
        bridge(main, "logout")
        assertNull(UserPref.read(UserPref.USERNAME, null))

        storeAccount()
        UserPref.write(UserPref.ACCESS_TOKEN, "token")
        UserPref.write(UserPref.BIOMETRIC, true)
        bridge(main, "logout")
        assertEquals("demo", UserPref.read(UserPref.USERNAME, null))
        assertNull(token())
    }

    @Test
    fun bridgeBioAuthAsksForTheDeviceCredential() {
        // No biometrics but a secure keyguard leaves the device credential as the only way, which
        // is expected to start an activity for a result.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(false)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val main = startMain()
        bridge(main, "bioAuth")
        assertNotNull(shadowOf(main).nextStartedActivityForResult)
    }

    @Test
    fun theSplashReadsTheBiometricFlagOfAStoredAccount() {
        storeAccount()
        UserPref.write(UserPref.ACCESS_TOKEN, siteToken())
        backend.accounts["demo"].asJsonObject.addProperty("bioEnabled", "1")
        val splash = Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        // The flag is checked only after Launch.grantAsked(splash) holds, and the stored token
        // must still be there at the end.
        Launch.runUntil { Launch.grantAsked(splash) }
        Launch.runUntil { UserPref.read(UserPref.BIOMETRIC, false) == true }
        assertNotEquals(null, token())
    }
}
