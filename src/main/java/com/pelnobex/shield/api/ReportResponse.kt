/*
 * Holds the backend's reply to a number report; @Json maps the snake_case keys, and
 * generateAdapter asks Moshi codegen for an adapter.
 */
package com.pelnobex.shield.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReportResponse(
    val id: Int,
    val number: String,
    @Json(name = "report_count") val reportCount: Int,
    val threshold: Int,
    @Json(name = "number_added_to_blocklist") val numberAddedToBlocklist: Boolean,
    @Json(name = "current_status") val currentStatus: String
)
