/*
 * Read-only Gson target for the "bioEnabled" and "currency" keys.
 */
package com.bk8.lite.app.api.response

import com.google.gson.annotations.SerializedName

class MemberAccountData(
    @SerializedName("bioEnabled") val bioEnabled: String,
    @SerializedName("currency") val currency: String,
)
