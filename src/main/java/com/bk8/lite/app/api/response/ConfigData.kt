/*
 * Describes the app configuration that Gson maps from JSON, with each property filled from the key
 * named in its SerializedName annotation. Most entries are URL lists or single URLs. Alongside
 * them sit nested ApkLinks, LatestApkVersion, MinApkVersion and OneSignal objects. Only the two
 * cache reset numbers are var, so they alone can be reassigned after parsing.
 */
package com.bk8.lite.app.api.response

import com.bk8.lite.app.api.model.ApkLinks
import com.bk8.lite.app.api.model.LatestApkVersion
import com.bk8.lite.app.api.model.MinApkVersion
import com.bk8.lite.app.api.model.OneSignal
import com.google.gson.annotations.SerializedName

/**
 * Gson sets these fields by reflection, so a key missing from the JSON can leave a non-null-typed
 * property null, or an Int at 0.
 */
class ConfigData (
    @SerializedName("browser-intent-url") val browserIntentUrls: List<String>,
    @SerializedName("app-download-link-path") val apkDownloadLink: ApkLinks,
    @SerializedName("one-signal") val oneSignal: OneSignal,
    @SerializedName("app-intent-url") val appIntentUrl: List<String>,
    @SerializedName("exit-game-whitelist-url") val exitGameWhitelistUrls: List<String>,
    @SerializedName("exit-game-break-url") val exitGameBreakUrls: List<String>,
    @SerializedName("bk8-domain-url") val bk8DomainUrl: List<String>,
    @SerializedName("splash") val splashUrls: List<String>,
    @SerializedName("resetCacheTimestamp") var resetCacheTimestamp: Int,
    @SerializedName("resetCacheInterval") var resetCacheInterval: Int,
    @SerializedName("latest-version-platform") val latestVersionPlatform: LatestApkVersion,
    @SerializedName("min-version-platform") val minVersionPlatform: MinApkVersion,
    @SerializedName("launch-game-url") val launchGameUrl: String,
    @SerializedName("in-game-browser-intent-url") val inGameIntentUrl: List<String>,
    @SerializedName("live-chat-url") val liveChatUrl: String
)
