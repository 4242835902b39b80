/*
 * Wraps a single id string read from the hyphenated key app-id, which cannot be a Kotlin property
 * name.
 */
package com.bk8.lite.app.api.model

import com.google.gson.annotations.SerializedName

class OneSignalCountryID(@SerializedName("app-id") var id:String)
