/*
 * Holds one tip: its id, text and position in sort order.
 */
package com.pelnobex.shield.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TipResponse(
    val id: Int,
    val text: String,
    @Json(name = "sort_order") val sortOrder: Int
)
