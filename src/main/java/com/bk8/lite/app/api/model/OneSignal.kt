package com.bk8.lite.app.api.model

import com.google.gson.annotations.SerializedName

/**
 * JSON keys are lowercase currency codes; each holds an app id.
 */
class OneSignal(@SerializedName("myr") var Myr:OneSignalCountryID,
                @SerializedName("idr") var Idr:OneSignalCountryID,
                @SerializedName("thb") var Thb:OneSignalCountryID,
                @SerializedName("vnd") var Vnd:OneSignalCountryID,
                @SerializedName("sgd") var Sgd:OneSignalCountryID)
