/*
 * Converts between TipResponse and its JSON object. fromJson matches keys by index, reads each
 * value with the shared Int or String adapter, and fails at once on an explicit null. Once the
 * object closes, it fails on any absent key. All three properties are required with no defaults,
 * so it always calls the constructor directly, with no mask or reflection. toJson writes the same
 * three names back.
 */
package com.pelnobex.shield.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class TipResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<TipResponse>() {
  /**
   * Index order here must match the branches below: 0 is id, 1 is text, 2 is sort_order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "text", "sort_order")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType,
      emptySet(), "id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "text")

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("TipResponse").append(')') }

  override fun fromJson(reader: JsonReader): TipResponse {
      var id: Int? = null
      var text: String? = null
      var sortOrder: Int? = null
      reader.beginObject()
      while (reader.hasNext()) {
          when (reader.selectName(options)) {
              -1 -> {
                  // Unknown keys and their values are skipped, so extra fields do not cause a
                  // failure.
                  reader.skipName()
                  reader.skipValue()
              }
              0 -> {
                  id = intAdapter.fromJson(reader)
                  if (id == null) {
                      throw Util.unexpectedNull("id", "id", reader)
                  }
              }
              1 -> {
                  text = stringAdapter.fromJson(reader)
                  if (text == null) {
                      throw Util.unexpectedNull("text", "text", reader)
                  }
              }
              2 -> {
                  sortOrder = intAdapter.fromJson(reader)
                  if (sortOrder == null) {
                      throw Util.unexpectedNull("sortOrder", "sort_order", reader)
                  }
              }
              else -> Unit
          }
      }
      reader.endObject()
      // For example {"id": 3, "text": "x"} reaches here with sortOrder null and throws
      // missingProperty naming sortOrder and sort_order; a duplicated key simply keeps its last
      // value.
      return TipResponse(
          id = id ?: throw Util.missingProperty("id", "id", reader),
          text = text ?: throw Util.missingProperty("text", "text", reader),
          sortOrder = sortOrder ?: throw Util.missingProperty("sortOrder", "sort_order", reader)
      )
  }

  override fun toJson(writer: JsonWriter, value_: TipResponse?) {
      if (value_ == null) {
          throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
      }
      writer.beginObject()
      writer.name("id")
      intAdapter.toJson(writer, value_.id)
      writer.name("text")
      stringAdapter.toJson(writer, value_.text)
      writer.name("sort_order")
      intAdapter.toJson(writer, value_.sortOrder)
      writer.endObject()
  }
}
