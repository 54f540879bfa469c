/*
 * Carries a reported number and the time it was received; reporterNote defaults to empty and
 * userRegion to FR when omitted.
 */
package com.pelnobex.shield.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReportRequest(
    val number: String,
    @Json(name = "received_at") val receivedAt: String,
    @Json(name = "reporter_note") val reporterNote: String = "",
    @Json(name = "user_region") val userRegion: String = "FR",
)
