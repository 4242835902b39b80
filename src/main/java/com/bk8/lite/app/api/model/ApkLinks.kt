/*
 * Holds one link string per platform, and Gson fills each property from the JSON key with the same
 * name.
 */
package com.bk8.lite.app.api.model

data class ApkLinks (
    var android: String,
    var ios:String
)
