/*
 * Sends the user's biometric-enabled flag to the backend. postStatus builds a BiometricRequest and
 * sends it with "Bearer " put before the token. The call is enqueued, so postStatus returns at
 * once, and the result is only printed.
 */
package com.bk8.lite.app.utils

import com.bk8.lite.app.api.Api
import com.bk8.lite.app.api.RetrofitClient
import com.bk8.lite.app.api.request.BiometricRequest
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object PostBiometricStatus {
    private const val BEARER = "Bearer "

    fun postStatus(status: String, userToken: String) {
        val request = BiometricRequest()
        request.bioEnabled = status
        // If create returns null, the safe calls mean no request is sent and nothing is reported.
        val call = RetrofitClient.getRetrofitInstance().create(Api::class.java)
            ?.postBiometric("$BEARER$userToken", request)
        call?.enqueue(object : Callback<Void?> {
            override fun onResponse(call: Call<Void?>, response: Response<Void?>) {
                // Responses that are not successful are ignored without any output.
                if (response.isSuccessful) {
                    println("Successful update the biometric")
                }
            }

            override fun onFailure(call: Call<Void?>, t: Throwable) {
                System.err.println(t.message)
            }
        })
    }
}
