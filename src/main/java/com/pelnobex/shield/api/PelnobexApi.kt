/*
 * Declares the backend's HTTP endpoints as suspending Retrofit calls: two POSTs send JSON bodies,
 * and three GETs fetch blocklist pages, tips and lessons.
 */
package com.pelnobex.shield.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Définition Retrofit de l'API du backend Pelnobex.
 */
interface PelnobexApi {
    @POST("/v1/check-number")
    suspend fun checkNumber(@Body request: CheckNumberRequest): CheckNumberResponse

    @POST("/v1/report")
    suspend fun reportNumber(@Body request: ReportRequest): ReportResponse

    /**
     * When no page is passed, page 1 is requested.
     */
    @GET("/v1/sync")
    suspend fun syncBlocklist(@Query("page") page: Int = 1): SyncResponse

    @GET("/v1/tips")
    suspend fun getTips(): List<TipResponse>

    @GET("/v1/lessons")
    suspend fun getLessons(): List<LessonResponse>
}
