/*
 * Holds one lesson as read from JSON; every property is required and non-null, and @Json maps
 * snake_case keys such as video_url onto camelCase properties.
 */
package com.pelnobex.shield.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LessonResponse(
  val id: Int,
  val title: String,
  val summary: String,
  val body: String,
  @Json(name = "video_url") val videoUrl: String,
  @Json(name = "media_kind") val mediaKind: String,
  @Json(name = "animation_url") val animationUrl: String,
  @Json(name = "clip_url") val clipUrl: String,
  @Json(name = "threat_tag") val threatTag: String,
  @Json(name = "sort_order") val sortOrder: Int,
)
