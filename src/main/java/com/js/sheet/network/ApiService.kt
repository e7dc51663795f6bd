/*
 * Declares the server endpoints as Retrofit calls that ApiClient implements. Arguments, when a
 * method has any, are sent as query parameters named by single letters. Replies arrive as raw
 * strings, Gson JsonObjects or a decoded plan list. Each method only returns a Call, which the
 * caller must execute or enqueue.
 */
package com.js.sheet.network

import com.google.gson.JsonObject
import com.js.sheet.Model.PlanModel
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    @GET("plan.php")
    fun getPlans(): Call<List<PlanModel>>

    @GET("verifymobile.php")
    fun verifyMobile(@Query("a") mobile: String): Call<String>

    @GET("Register.php")
    fun register(
        @Query("a") name: String,
        @Query("b") mobile: String,
        @Query("c") pass: String,
        @Query("d") did: String
    ): Call<JsonObject>

    @GET("Login.php")
    fun login(
        @Query("a") mobile: String,
        @Query("b") pass: String
    ): Call<JsonObject>

    /**
     * This POST declares no body, so all its data travels in the query string.
     */
    @POST("check.php")
    fun setLoginDevice(
        @Query("a") mobile: String,
        @Query("b") pass: String,
        @Query("c") did: String
    ): Call<String>

    @GET("company.php")
    fun getCompanyDetails(): Call<JsonObject>

    @GET("mobileid.php")
    fun getMobileId(@Query("a") mobile: String): Call<JsonObject>

    @POST("updateplan.php")
    fun updatePlan(
        @Query("a") uid: String,
        @Query("b") pid: String,
        @Query("c") date: String,
        @Query("d") txt: String
    ): Call<String>

    @POST("deactive.php")
    fun updateStatus(
        @Query("a") mobile: String,
        @Query("b") active: String
    ): Call<String>
}
