/*
 * Build-wide constants: a local-JSON switch, production and UAT base URLs, and relative account
 * paths; the login-success path takes two %s values, t then loginid.
 */
package com.bk8.lite.app.constants

object Constant {
    const val USE_LOCAL_JSON = false
    const val URL_BASE_URL = "https://sp2.lite-app.example"
    const val URL_UAT_URL = "https://uat.lite-app.example"
    const val URL_EXTERNAL_LOGIN_SUCCESS = "/external-login-success?t=%s&loginid=%s&isMobile=true&isHomePage=true"
    const val URL_DEPOSIT = "/myaccount/deposit"
    const val URL_TRANSFER = "/myaccount/transfer"
}
