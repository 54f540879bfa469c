/*
 * Converts ReportRequest to and from JSON with Moshi, mapping snake_case keys onto four string
 * properties. Reading fills local variables and records in a bit mask which optional keys
 * appeared. It then calls either the primary constructor or, through reflection, the constructor
 * that fills in defaults. Writing emits all four keys in a fixed order.
 */
package com.pelnobex.shield.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * [JsonAdapter] for [ReportRequest].
 */
class ReportRequestJsonAdapter(moshi: Moshi) : JsonAdapter<ReportRequest>() {
  /**
   * Key order fixes the indices selectName returns: 0 for number through 3 for user_region.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("number", "received_at",
      "reporter_note", "user_region")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "number")

  /**
   * Caches the reflected defaulting constructor after first use; concurrent first lookups may both
   * run, and either result is stored.
   */
  @Volatile
  private var constructorRef: Constructor<ReportRequest>? = null

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("ReportRequest").append(')') }

  override fun fromJson(reader: JsonReader): ReportRequest {
    var number: String? = null
    var receivedAt: String? = null
    var reporterNote: String? = null
    var userRegion: String? = null
    // All bits start set; reading reporter_note clears bit 2 and reading user_region clears bit 3,
    // so a set bit marks a parameter left to its default.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          number = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("number", "number",
              reader)
        }
        1 -> {
          receivedAt = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("receivedAt",
              "received_at", reader)
        }
        2 -> {
          // reporter_note was defaulted to absent unless the JSON explicitly contains a
          // non-null value
          reporterNote = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "reporterNote", "reporter_note", reader)
          // Clears bit 2 (value 4): -1 becomes -5.
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          // user_region was defaulted to absent unless the JSON explicitly contains a non-null
          // value
          userRegion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userRegion",
              "user_region", reader)
          // Clears bit 3 (value 8): with bit 2 already cleared, -5 becomes -13.
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -13 means both optional keys were read with non-null values, so the !! below cannot fail.
    if (mask0 == -13) {
      @Suppress("UNCHECKED_CAST")
      return ReportRequest(
          number = number ?: throw Util.missingProperty("number", "number", reader),
          receivedAt = receivedAt ?: throw Util.missingProperty("receivedAt", "received_at",
              reader),
          reporterNote = reporterNote!!,
          userRegion = userRegion!!
      )
    } else {
      // Example: if only reporter_note is present, the mask stays -5, so userRegion is passed as
      // null with bit 3 still set.
      val localConstructor: Constructor<ReportRequest> = this.constructorRef ?: ReportRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The final null fills the marker parameter.
      return localConstructor.newInstance(
          number ?: throw Util.missingProperty("number", "number", reader),
          receivedAt ?: throw Util.missingProperty("receivedAt", "received_at", reader),
          reporterNote,
          userRegion,
          mask0,
          null
      )
    }
  }

  /**
   * A null value is not written as JSON null; the adapter must be wrapped with nullSafe() for
   * that.
   */
  override fun toJson(writer: JsonWriter, value_: ReportRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("number")
    stringAdapter.toJson(writer, value_.number)
    writer.name("received_at")
    stringAdapter.toJson(writer, value_.receivedAt)
    writer.name("reporter_note")
    stringAdapter.toJson(writer, value_.reporterNote)
    writer.name("user_region")
    stringAdapter.toJson(writer, value_.userRegion)
    writer.endObject()
  }
}
