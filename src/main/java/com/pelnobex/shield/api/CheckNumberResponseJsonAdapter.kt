/*
 * Reads and writes CheckNumberResponse as a JSON object with Moshi, mapping trust_score and
 * action_required onto trustScore and actionRequired. fromJson matches each key by its index in
 * options, decodes it with the shared string or double adapter, skips unknown keys and builds the
 * response only after the object closes; toJson writes all five keys in one fixed order.
 */
package com.pelnobex.shield.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CheckNumberResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CheckNumberResponse>() {
  /**
   * The position of each name here is the index selectName returns, so the when branches in
   * fromJson must be renumbered if this list is reordered.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("status", "label", "source",
      "trust_score", "action_required")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "status")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
      emptySet(), "trustScore")

  /**
   * 41 is the exact length of GeneratedJsonAdapter(CheckNumberResponse): 21 + 19 + 1 characters.
   */
  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("CheckNumberResponse").append(')') }

  override fun fromJson(reader: JsonReader): CheckNumberResponse {
    // Null means the key has not been seen yet; a key that appears twice keeps its last value.
    var status: String? = null
    var label: String? = null
    var source: String? = null
    var trustScore: Double? = null
    var actionRequired: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null throws here at once instead of leaving the field unset.
        0 -> status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status",
            reader)
        1 -> label = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("label", "label",
            reader)
        2 -> source = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("source",
            "source", reader)
        3 -> trustScore = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("trustScore",
            "trust_score", reader)
        4 -> actionRequired = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "actionRequired", "action_required", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // Missing keys are checked only after the whole object is read, so an object lacking only
    // action_required fails here for actionRequired.
    reader.endObject()
    return CheckNumberResponse(
        status = status ?: throw Util.missingProperty("status", "status", reader),
        label = label ?: throw Util.missingProperty("label", "label", reader),
        source = source ?: throw Util.missingProperty("source", "source", reader),
        trustScore = trustScore ?: throw Util.missingProperty("trustScore", "trust_score", reader),
        actionRequired = actionRequired ?: throw Util.missingProperty("actionRequired",
            "action_required", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: CheckNumberResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    stringAdapter.toJson(writer, value_.status)
    writer.name("label")
    stringAdapter.toJson(writer, value_.label)
    writer.name("source")
    stringAdapter.toJson(writer, value_.source)
    writer.name("trust_score")
    doubleAdapter.toJson(writer, value_.trustScore)
    writer.name("action_required")
    stringAdapter.toJson(writer, value_.actionRequired)
    writer.endObject()
  }
}
