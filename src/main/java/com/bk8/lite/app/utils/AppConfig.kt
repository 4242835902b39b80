/*
 * Keeps app-wide settings in a singleton: applyConfig copies a fetched ConfigData into mutable
 * fields and stores a default language for the country, and setAppDomain sets the base domain. The
 * getters then build URLs from that domain. appDomain adds the user's chosen language, or the
 * country default when none is chosen. The cookie getters read named cookies for that URL from the
 * WebView CookieManager. Call setAppDomain first: until then appDomain is null and apiDomain is
 * empty.
 */
package com.bk8.lite.app.utils

import android.webkit.CookieManager
import com.bk8.lite.app.api.model.ApkLinks
import com.bk8.lite.app.api.model.OneSignal
import com.bk8.lite.app.api.response.ConfigData
import com.bk8.lite.app.api.response.GameLauncherData
import com.bk8.lite.app.models.SettingPref

object AppConfig {
    private var appDomains = ""
    var bk8DomainUrls: List<String>? = null
    var minAppVersion: String? = null
    var latestAppVersion: String? = null

    // app configurations
    var splashUrls: List<String> = listOf()

    var browserIntentUrls: List<String>? = null
    var exitGameWhitelistUrls: List<String>? = null
    var exitGameBreakUrls: List<String>? = null
    var apkDownloadUrls: ApkLinks? = null
    var resetCacheTimestamp: Int = 0
    var resetCacheInterval: Int = 0
    var appIntentUrls: List<String>? = null
    var oneSignalId: OneSignal? = null
    var liveChatUrl: String? = null
    var gameUrl: String = ""
    var currentDomain: String = ""
    private var rotateIndex: Int = -1
    /**
     * Read only once, when the object is first used, so later writes to CURRENT_LANGUAGE do not
     * change it; appDomain reads the preference again on every access.
     */
    val currentLang: String? =
        SettingPref.read("CURRENT_LANGUAGE", null)

    fun applyConfig(data: ConfigData, country: String) {
        browserIntentUrls = data.browserIntentUrls
        apkDownloadUrls = data.apkDownloadLink
        oneSignalId = data.oneSignal
        appIntentUrls = data.appIntentUrl
        exitGameWhitelistUrls = data.exitGameWhitelistUrls
        exitGameBreakUrls = data.exitGameBreakUrls
        bk8DomainUrls = data.bk8DomainUrl
        liveChatUrl = data.liveChatUrl
        splashUrls = data.splashUrls.map {
            if ("prod" == "staging") {
                "https://uat.app.example$it"
            } else {
                "https://www.app.example$it"
            }
        }
        resetCacheTimestamp = data.resetCacheTimestamp
        resetCacheInterval = data.resetCacheInterval
        latestAppVersion = data.latestVersionPlatform.android
        minAppVersion = data.minVersionPlatform.android
        // Country codes other than these six leave any stored DEFAULT_LANGUAGE as it was, but
        // COUNTRY is written whatever the code.
        when (country) {
            "ID" -> SettingPref.write("DEFAULT_LANGUAGE", "id-id")
            "MY" -> SettingPref.write("DEFAULT_LANGUAGE", "en-my")
            "SG" -> SettingPref.write("DEFAULT_LANGUAGE", "en-sg")
            "TH" -> SettingPref.write("DEFAULT_LANGUAGE", "th-th")
            "US" -> SettingPref.write("DEFAULT_LANGUAGE", "en-us")
            "VN" -> SettingPref.write("DEFAULT_LANGUAGE", "vi-vn")
        }
        SettingPref.write("COUNTRY", country)
    }

    fun applyGameLauncherUrl(data: GameLauncherData) {
        gameUrl = data.gameUrl
    }

    fun setAppDomain(url: String) {
        var domain = url
        if ("prod" == "staging") domain =
            "https://staging.app.example"
        else if ("prod" == "uat") domain =
            "https://uat.app.example"

        appDomains = domain
    }

    val appDomain: String?
        get() = if (appDomains.isEmpty()) null else "${appDomains}/${
            SettingPref.read("CURRENT_LANGUAGE", null).takeUnless { it.isNullOrEmpty() } ?: SettingPref.read(
                "DEFAULT_LANGUAGE",
                null
            ) ?: ""
        }"


    val apiDomain: String
        get() = appDomains

    val apkDownloadUrl: String?
        get() = apkDownloadUrls?.android

    /**
     * Takes either a country code or a currency code, and both lead to the same entry: "MY" and
     * "MYR" both give oneSignalId.myr.id. Gives null if applyConfig has not set oneSignalId yet.
     */
    fun getOneSignalID(currency: String): String? {
        return when (currency) {
            "ID" -> oneSignalId?.idr?.id
            "MY" -> oneSignalId?.myr?.id
            "SG" -> oneSignalId?.sgd?.id
            "TH" -> oneSignalId?.thb?.id
            "VN" -> oneSignalId?.vnd?.id
            "IDR" -> oneSignalId?.idr?.id
            "MYR" -> oneSignalId?.myr?.id
            "SGD" -> oneSignalId?.sgd?.id
            "THB" -> oneSignalId?.thb?.id
            "VND" -> oneSignalId?.vnd?.id
            else -> "null"
        }
    }

    val fingerprint: String?
        get() = siteCookie("f")

    val randomCode: String?
        get() = siteCookie("fr")

    val authToken: String?
        get() = siteCookie("t")

    /**
     * The value of the app domain's cookie with this whole name (not one whose name only ends in
     * it), or "" when there is none.
     */
    private fun siteCookie(name: String): String {
        val cookieManager = CookieManager.getInstance()
        val cookiesStr = cookieManager.getCookie(appDomain)

        if (cookiesStr != null) {
            // The header is split on ";" and each part trimmed, so "t=abc; f=xyz" gives
            // siteCookie("f") == "xyz". Only the name prefix is removed, so any "=" inside the
            // value stays.
            val cookie = cookiesStr.split(";").map { it.trim() }.firstOrNull { it.startsWith("$name=") }
            if (cookie != null) {
                return cookie.removePrefix("$name=")
            }
        }
        return ""
    }
}
