/*
 * Holds one number record from JSON; keys trust_score and created_at map onto the camelCase
 * properties trustScore and createdAt.
 */
package com.pelnobex.shield.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NumberEntry(
    val id: Int,
    val number: String,
    val status: String,
    val label: String,
    val source: String,
    @Json(name = "trust_score") val trustScore: Double,
    @Json(name = "created_at") val createdAt: String,
)
