package com.example.eosystemmobile.network

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /** The API's base address; the system property `eosystem.api` points it at another server. */
    val baseUrl: String
        get() = System.getProperty("eosystem.api") ?: "https://api.alerts-service.example/"

    /**
     * Every access builds a new Retrofit and reads baseUrl again, so a changed property takes
     * effect on the next call.
     */
    val api: AlertsApi
        get() = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AlertsApi::class.java)
}
