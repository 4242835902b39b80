package com.bk8.lite.app.api.request

/**
 * The stored account that Api.postLogin sends.
 */
class LoginRequest(var username: String, var password: String)
