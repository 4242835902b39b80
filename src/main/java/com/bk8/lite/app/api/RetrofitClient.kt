/*
 * Builds one Retrofit instance on first use, with AppConfig.apiDomain as its base URL and Gson
 * parsing, and returns that same instance on later calls.
 */
package com.bk8.lite.app.api

import com.bk8.lite.app.utils.AppConfig
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * Read once when the object initialises, so later changes to apiDomain don't reach it.
     */
    private val BASE_URL = AppConfig.apiDomain
    private var retrofit: Retrofit? = null

    fun getRetrofitInstance(): Retrofit {
        val newRetrofit: Retrofit?
        if(this.retrofit == null){
            newRetrofit = Retrofit.Builder().baseUrl(this.BASE_URL).addConverterFactory(
                GsonConverterFactory.create()).build()
            this.retrofit = newRetrofit
        }else{
            newRetrofit = this.retrofit
        }
        return newRetrofit!!
    }
}
