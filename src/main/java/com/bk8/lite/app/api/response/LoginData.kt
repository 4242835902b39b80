/*
 * Gson target mapping the "idToken" key to token and "usrpwd" to pwd, both reassignable.
 */
package com.bk8.lite.app.api.response

import com.google.gson.annotations.SerializedName

class LoginData(
    @SerializedName("idToken") var token: String,
    @SerializedName("usrpwd") var pwd: String,
)
