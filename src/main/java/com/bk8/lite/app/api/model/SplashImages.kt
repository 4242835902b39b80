/*
 * Holds lists of image strings, one list per locale key in the JSON, such as en-my or th-th.
 */
package com.bk8.lite.app.api.model

import com.google.gson.annotations.SerializedName

/**
 * Gson sets fields by reflection, so if a key is missing its List property stays null even though
 * the type is non-null.
 */
class SplashImages(
    @SerializedName("en-my") val enMY: List<String>,
    @SerializedName("zh-my") val zhMY: List<String>,
    @SerializedName("ms-my") val msMY: List<String>,
    @SerializedName("en-sg") val enSG: List<String>,
    @SerializedName("zh-sg") val zhSG: List<String>,
    @SerializedName("en-th") val enTH: List<String>,
    @SerializedName("th-th") val thTH: List<String>
)
