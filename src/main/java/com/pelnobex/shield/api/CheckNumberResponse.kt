/*
 * Result of a number check decoded from JSON; trust_score and action_required map to camelCase
 * properties, and no field has a default.
 */
package com.pelnobex.shield.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CheckNumberResponse(
    val status: String,
    val label: String,
    val source: String,
    @param:Json(name = "trust_score")
    val trustScore: Double,
    @param:Json(name = "action_required")
    val actionRequired: String
)
