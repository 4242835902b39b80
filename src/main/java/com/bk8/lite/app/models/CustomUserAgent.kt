/*
 * Builds a user-agent marker string from device biometric support and stored login preferences,
 * and keeps it in userAgentMode until init runs again. JSBridge reruns init after login, logout
 * and session expiry, so the marker follows the current stored state.
 */
package com.bk8.lite.app.models

import android.content.Context
import androidx.biometric.BiometricManager

object CustomUserAgent {

    var userAgentMode = ";SP2LiteApp"
        private set

    /**
     * TouchID is added only when the device reports usable biometrics and BIOMETRIC reads true (a
     * null read counts as off). HasLoginData is added whenever both USERNAME and PASSWORD are
     * non-null. For example, biometrics unavailable with both credentials stored gives
     * ";SP2LiteApp;HasLoginData".
     */
    fun init(context: Context) {
        if (hasBioAuth(context) && UserPref.read("BIOMETRIC", false) == true) {
            // Device has biometric feature and user set biometric
            userAgentMode = if (UserPref.read("USERNAME", null) != null && UserPref.read("PASSWORD", null) != null) {
                ";SP2LiteApp;HasLoginData;TouchID"
            } else ";SP2LiteApp;TouchID"
        } else {
            userAgentMode = if (UserPref.read("USERNAME", null) != null && UserPref.read("PASSWORD", null) != null) {
                // Have Login Data, App able to auto login
                ";SP2LiteApp;HasLoginData"
            } else ";SP2LiteApp"
        }
    }

    /**
     * Any canAuthenticate result other than BIOMETRIC_SUCCESS, such as no hardware or nothing
     * enrolled, counts as unavailable.
     */
    private fun hasBioAuth(context: Context): Boolean {
        val biometricManager = BiometricManager.from(context)
        return when (biometricManager.canAuthenticate()) {
            BiometricManager.BIOMETRIC_SUCCESS -> true
            else -> false
        }
    }
}
