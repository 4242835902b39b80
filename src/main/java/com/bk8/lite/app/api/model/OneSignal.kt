/*
 * Holds one OneSignalCountryID under each JSON key myr, idr, thb, vnd and sgd. SerializedName
 * fixes each key, so a property can be renamed without breaking parsing.
 */
package com.bk8.lite.app.api.model

import com.google.gson.annotations.SerializedName

class OneSignal(@SerializedName("myr") var myr:OneSignalCountryID,
                @SerializedName("idr") var idr:OneSignalCountryID,
                @SerializedName("thb") var thb:OneSignalCountryID,
                @SerializedName("vnd") var vnd:OneSignalCountryID,
                @SerializedName("sgd") var sgd:OneSignalCountryID)
