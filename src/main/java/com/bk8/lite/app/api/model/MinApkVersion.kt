/*
 * Holds the minimum version per platform, kept as strings, so callers handle any comparison.
 */
package com.bk8.lite.app.api.model

data class MinApkVersion (
    var android: String,
    var ios:String
)
