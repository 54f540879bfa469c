package com.pelnobex.shield.api

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Client Retrofit du backend. Moshi finds the hand-written *JsonAdapter classes through
 * @JsonClass(generateAdapter = true). The base URL is the backend stand-in on this machine unless
 * the system property pelnobex.api.url names another; it is read when api is first used.
 */
object PelnobexApiClient {
    private const val DEFAULT_BASE_URL = "http://127.0.0.1:8000/"

    val api: PelnobexApi by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("pelnobex.api.url") ?: DEFAULT_BASE_URL)
            .addConverterFactory(MoshiConverterFactory.create())
            .build()
            .create(PelnobexApi::class.java)
    }
}
