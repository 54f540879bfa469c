/*
 * Reads and writes LessonResponse as a JSON object with Moshi, using the snake_case key names
 * declared by its @Json annotations. fromJson matches each key by its index in options, decodes
 * the two Int fields with intAdapter and the eight String fields with stringAdapter, skips unknown
 * keys and constructs the lesson only once the object is closed and all ten values are present.
 * toJson emits every key in the same order as options. Both delegate adapters are resolved once
 * per adapter instance and reused across calls.
 */
package com.pelnobex.shield.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class LessonResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<LessonResponse>() {
  /**
   * The index of each name is the branch number used in fromJson, so adding or reordering a key
   * means changing both places together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "title", "summary", "body",
      "video_url", "media_kind", "animation_url", "clip_url", "threat_tag", "sort_order")

  /**
   * Serves both id and sort_order; requested as the primitive int type.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "title")

  /**
   * 36 is the exact length of GeneratedJsonAdapter(LessonResponse): 21 + 14 + 1 characters.
   */
  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("LessonResponse").append(')') }

  override fun fromJson(reader: JsonReader): LessonResponse {
    // Every field starts null to mean not yet seen; a repeated key simply overwrites the earlier
    // value.
    var id: Int? = null
    var title: String? = null
    var summary: String? = null
    var body: String? = null
    var videoUrl: String? = null
    var mediaKind: String? = null
    var animationUrl: String? = null
    var clipUrl: String? = null
    var threatTag: String? = null
    var sortOrder: Int? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title", "title",
            reader)
        2 -> summary = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("summary",
            "summary", reader)
        3 -> body = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("body", "body",
            reader)
        // Keys are matched by JSON name, so video_url sets videoUrl; a JSON null for it throws,
        // since every lesson field is non-null.
        4 -> videoUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("videoUrl",
            "video_url", reader)
        5 -> mediaKind = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mediaKind",
            "media_kind", reader)
        6 -> animationUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "animationUrl", "animation_url", reader)
        7 -> clipUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("clipUrl",
            "clip_url", reader)
        8 -> threatTag = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("threatTag",
            "threat_tag", reader)
        9 -> sortOrder = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sortOrder",
            "sort_order", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping the value as well keeps the reader at the next name, so extra fields in the
          // object are ignored.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Checks run in constructor argument order, so if both id and sort_order are absent the error
    // names id.
    return LessonResponse(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        title = title ?: throw Util.missingProperty("title", "title", reader),
        summary = summary ?: throw Util.missingProperty("summary", "summary", reader),
        body = body ?: throw Util.missingProperty("body", "body", reader),
        videoUrl = videoUrl ?: throw Util.missingProperty("videoUrl", "video_url", reader),
        mediaKind = mediaKind ?: throw Util.missingProperty("mediaKind", "media_kind", reader),
        animationUrl = animationUrl ?: throw Util.missingProperty("animationUrl", "animation_url",
            reader),
        clipUrl = clipUrl ?: throw Util.missingProperty("clipUrl", "clip_url", reader),
        threatTag = threatTag ?: throw Util.missingProperty("threatTag", "threat_tag", reader),
        sortOrder = sortOrder ?: throw Util.missingProperty("sortOrder", "sort_order", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: LessonResponse?) {
    // Null cannot be written here; callers wanting null output must wrap this adapter with
    // nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    intAdapter.toJson(writer, value_.id)
    writer.name("title")
    stringAdapter.toJson(writer, value_.title)
    writer.name("summary")
    stringAdapter.toJson(writer, value_.summary)
    writer.name("body")
    stringAdapter.toJson(writer, value_.body)
    writer.name("video_url")
    stringAdapter.toJson(writer, value_.videoUrl)
    writer.name("media_kind")
    stringAdapter.toJson(writer, value_.mediaKind)
    writer.name("animation_url")
    stringAdapter.toJson(writer, value_.animationUrl)
    writer.name("clip_url")
    stringAdapter.toJson(writer, value_.clipUrl)
    writer.name("threat_tag")
    stringAdapter.toJson(writer, value_.threatTag)
    writer.name("sort_order")
    intAdapter.toJson(writer, value_.sortOrder)
    writer.endObject()
  }
}
