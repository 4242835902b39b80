/*
 * Holds the latest version per platform, kept as raw strings with no parsing.
 */
package com.bk8.lite.app.api.model

data class LatestApkVersion (
    var android: String,
    var ios:String
)
