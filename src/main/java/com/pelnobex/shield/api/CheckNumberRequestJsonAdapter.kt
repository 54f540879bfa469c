/*
 * Converts CheckNumberRequest to and from JSON. fromJson reads the three known keys in any order,
 * skips other keys and records in a bit mask which defaulted parameters arrived. If both arrived
 * it calls the constructor directly; otherwise it calls the defaults constructor through
 * reflection, so Kotlin fills in what is missing. toJson writes the three fields in a fixed order.
 */
package com.pelnobex.shield.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

public class CheckNumberRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CheckNumberRequest>() {
  /**
   * The indices 0, 1 and 2 returned by selectName match the when branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("caller_hash", "user_region",
      "timestamp")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "callerHash")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "timestamp")

  @Volatile
  private var constructorRef: Constructor<CheckNumberRequest>? = null

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("CheckNumberRequest").append(')') }

  override fun fromJson(reader: JsonReader): CheckNumberRequest {
    var callerHash: String? = null
    var userRegion: String? = null
    var timestamp: String? = null
    // Each set bit means "use the default" for that constructor parameter, and bits 1 and 2 are
    // cleared when user_region and timestamp arrive; with both, -1 and ~2 and ~4 give -7.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A JSON null for caller_hash or user_region throws, but an explicit null timestamp is
          // accepted and counts as supplied.
          callerHash = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("callerHash",
              "caller_hash", reader)
        }
        1 -> {
          userRegion = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userRegion",
              "user_region", reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
        2 -> {
          timestamp = this.nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 2).inv()
        }
      }
    }
    reader.endObject()
    // Even on the direct path, a missing caller_hash throws missingProperty.
    if (mask0 == -7) {
      return CheckNumberRequest(
        callerHash = callerHash ?: throw Util.missingProperty("callerHash", "caller_hash", reader),
        userRegion = userRegion!!,
        timestamp = timestamp
      )
    }
    // The constructor is looked up once and cached, and two threads racing here just repeat the
    // lookup.
    val localConstructor = this.constructorRef ?:
        CheckNumberRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        .also { this.constructorRef = it }
    // With only caller_hash present, mask0 stays -1, so Kotlin applies "FR" and null; the final
    // null fills the marker parameter.
    return localConstructor.newInstance(
      callerHash ?: throw Util.missingProperty("callerHash", "caller_hash", reader),
      userRegion,
      timestamp,
      mask0,
      null
    )
  }

  override fun toJson(writer: JsonWriter, `value`: CheckNumberRequest?) {
    // A null value throws, so callers writing nullable values need the nullSafe() wrapper.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("caller_hash")
    this.stringAdapter.toJson(writer, value.callerHash)
    writer.name("user_region")
    this.stringAdapter.toJson(writer, value.userRegion)
    writer.name("timestamp")
    this.nullableStringAdapter.toJson(writer, value.timestamp)
    writer.endObject()
  }
}
