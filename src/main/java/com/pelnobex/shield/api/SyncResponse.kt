/*
 * Carries one page of a sync result: paging counts, a has-more flag, required numbers and optional
 * prefixes that default to null.
 */
package com.pelnobex.shield.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SyncResponse(
    @Json(name = "generated_at") val generatedAt: String,
    val count: Int,
    val total: Int,
    val page: Int,
    @Json(name = "page_size") val pageSize: Int,
    @Json(name = "has_more") val hasMore: Boolean,
    val numbers: List<NumberEntry>,
    val prefixes: List<PrefixApiEntry>? = null
)
