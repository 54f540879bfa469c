/*
 * Request body with the JSON keys caller_hash, user_region and timestamp; region defaults to "FR"
 * and timestamp to null.
 */
package com.pelnobex.shield.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CheckNumberRequest(
    @Json(name = "caller_hash")
    val callerHash: String,
    @Json(name = "user_region")
    val userRegion: String = "FR",
    val timestamp: String? = null
)
