/*
 * Converts ReportResponse to and from JSON with Moshi. Reading walks the object once, storing each
 * recognised key in a nullable local and skipping unknown keys. It then builds the object only if
 * all six keys were seen. Writing emits all six keys in a fixed order.
 */
package com.pelnobex.shield.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * [JsonAdapter] for [ReportResponse].
 */
class ReportResponseJsonAdapter(moshi: Moshi) : JsonAdapter<ReportResponse>() {
  /**
   * The indices 0 to 5 that selectName returns follow this key order; -1 means an unknown key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "number", "report_count",
      "threshold", "number_added_to_blocklist", "current_status")

  /**
   * Shared by id, report_count and threshold, which are all read as plain ints.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "number")

  /**
   * Used only for number_added_to_blocklist.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "numberAddedToBlocklist")

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("ReportResponse").append(')') }

  override fun fromJson(reader: JsonReader): ReportResponse {
    // Each local stays null until its key is read, so a null after the loop means the key was
    // absent.
    var id: Int? = null
    var number: String? = null
    var reportCount: Int? = null
    var threshold: Int? = null
    var numberAddedToBlocklist: Boolean? = null
    var currentStatus: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A present key with an explicit JSON null fails here; a repeated key overwrites the
          // earlier value.
          id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        }
        1 -> {
          number = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("number", "number",
              reader)
        }
        2 -> {
          reportCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("reportCount",
              "report_count", reader)
        }
        3 -> {
          threshold = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("threshold",
              "threshold", reader)
        }
        4 -> {
          numberAddedToBlocklist = booleanAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("numberAddedToBlocklist", "number_added_to_blocklist", reader)
        }
        5 -> {
          currentStatus = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("currentStatus",
              "current_status", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue also skips nested objects or arrays under an unknown key, so extra server
          // fields do not break parsing.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // No field has a default, so any key missing from the JSON throws here, naming both the
    // property and the JSON key; for example, a reply without threshold fails even if the rest
    // parse.
    return ReportResponse(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        number = number ?: throw Util.missingProperty("number", "number", reader),
        reportCount = reportCount ?: throw Util.missingProperty("reportCount", "report_count",
            reader),
        threshold = threshold ?: throw Util.missingProperty("threshold", "threshold", reader),
        numberAddedToBlocklist = numberAddedToBlocklist ?: throw
            Util.missingProperty("numberAddedToBlocklist", "number_added_to_blocklist", reader),
        currentStatus = currentStatus ?: throw Util.missingProperty("currentStatus",
            "current_status", reader)
    )
  }

  /**
   * Null input throws instead of being written as null; nullSafe() is the way to accept it.
   */
  override fun toJson(writer: JsonWriter, value_: ReportResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    intAdapter.toJson(writer, value_.id)
    writer.name("number")
    stringAdapter.toJson(writer, value_.number)
    writer.name("report_count")
    intAdapter.toJson(writer, value_.reportCount)
    writer.name("threshold")
    intAdapter.toJson(writer, value_.threshold)
    writer.name("number_added_to_blocklist")
    booleanAdapter.toJson(writer, value_.numberAddedToBlocklist)
    writer.name("current_status")
    stringAdapter.toJson(writer, value_.currentStatus)
    writer.endObject()
  }
}
