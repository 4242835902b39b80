/*
 * Declares the Retrofit endpoints the app calls: JSON config and game-launcher settings files
 * fetched with a no-cache header, a login POST that carries request-id and request-code headers,
 * and member calls that each send a token in the Authorization header. Each method only builds a
 * Call, which reaches the network once it is executed or enqueued, and the Retrofit instance's
 * converter parses the body into the declared type.
 */
package com.bk8.lite.app.api

import com.bk8.lite.app.api.request.BiometricRequest
import com.bk8.lite.app.api.request.LoginRequest
import com.bk8.lite.app.api.response.ConfigData
import com.bk8.lite.app.api.response.GameLauncherData
import com.bk8.lite.app.api.response.LoginData
import com.bk8.lite.app.api.response.MemberAccountData
import com.google.gson.JsonObject
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

interface Api {

    /**
     * The leading slash resolves the path from the host root of the base URL, so any path part of
     * the base URL is dropped.
     */
    @GET("/public/html/app-lite.json")
    @Headers("Cache-control: no-cache")
    abstract fun getGetConfigData(): Call<ConfigData>

    /**
     * Same shape as the main config, read from the UAT file, so it parses into ConfigData too.
     */
    @GET("/public/html/app-lite-uat.json")
    @Headers("Cache-control: no-cache")
    abstract fun getGetUATConfigData(): Call<ConfigData>

    @GET("/public/html/settings/launch-game-url.json")
    @Headers("Cache-control: no-cache")
    abstract fun getGetGameLauncherUrl(): Call<GameLauncherData>

    @POST("/cashmarket/api/public/portal-authenticate-simplify")
    abstract fun postLogin(
        @Header("request-id") requestId: String,
        @Header("request-code") requestCode: String,
        @Body body: LoginRequest?
    ): Call<LoginData>

    @GET("/cashmarket/api/member/member-account")
    abstract fun getMemberAccountData(
        @Header("Authorization") token: String
    ): Call<MemberAccountData>

    /**
     * JsonObject leaves the body as a generic tree, so callers read its fields by name.
     */
    @GET("/cashmarket/api/member/favorite-provider-and-game")
    abstract fun getFavoriteProviderGameData(
        @Header("Authorization") token: String
    ): Call<JsonObject>

    /**
     * Without a leading slash, this path is resolved relative to the base URL's path. Call<Void>
     * means only the status code is used.
     */
    @POST("cashmarket/api/member/bio-enabled")
    abstract fun postBiometric(
        @Header("Authorization") token: String,
        @Body biometricRequest: BiometricRequest
    ): Call<Void>

    /**
     * ResponseBody hands back the raw body for the caller to read and close.
     */
    @GET("/cashmarket/api/member/bio-enabled")
    abstract fun getBiometric(@Header("Authorization") token: String): Call<ResponseBody>?
}
