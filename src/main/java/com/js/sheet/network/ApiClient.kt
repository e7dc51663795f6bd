/*
 * Builds one shared Retrofit implementation of ApiService and returns it from getInstance. The
 * base URL is the ledger.api system property when that is set, and the built-in address otherwise.
 */
package com.js.sheet.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object ApiClient {
    private const val BASE_URL = "https://ledger-api.example/api/"

    /**
     * Lenient parsing lets slightly malformed JSON replies through instead of failing.
     */
    private val gson: Gson = GsonBuilder().setLenient().create()

    /**
     * Built lazily, so the system property is read once, on the first getInstance call.
     */
    private val retrofitService: ApiService by lazy {
        val retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("ledger.api") ?: BASE_URL)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        retrofit.create(ApiService::class.java)
    }

    fun getInstance(): ApiService {
        return retrofitService
    }
}
