/*
 * Converts between SyncResponse and its snake_case JSON object. fromJson matches each key by its
 * index in options and reads it with a per-type adapter held in a field. It rejects explicit nulls
 * for required fields at once, but checks for absent required fields only after the object closes.
 * A bit mask records whether the optional prefixes key appeared, which picks either the plain
 * constructor or the cached defaults constructor. toJson writes all eight fields in one fixed
 * order.
 */
package com.pelnobex.shield.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SyncResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SyncResponse>() {
  /**
   * Key order fixes the indexes selectName returns below, so 0 is generated_at and 7 is prefixes;
   * reordering names means renumbering every branch.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("generated_at", "count",
      "total", "page", "page_size", "has_more", "numbers", "prefixes")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "generatedAt")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType,
      emptySet(), "count")

  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter<Boolean>(Boolean::class.javaPrimitiveType, emptySet(), "hasMore")

  private val listOfNumberEntryAdapter: JsonAdapter<List<NumberEntry>> =
      moshi.adapter<List<NumberEntry>>(Types.newParameterizedType(List::class.java,
      NumberEntry::class.java), emptySet(), "numbers")

  /**
   * Nullable because prefixes may be absent or null, and unlike the other fields no null check
   * follows its read.
   */
  private val nullableListOfPrefixApiEntryAdapter:
      JsonAdapter<List<PrefixApiEntry>?> =
      moshi.adapter<List<PrefixApiEntry>?>(Types.newParameterizedType(List::class.java,
      PrefixApiEntry::class.java), emptySet(), "prefixes")

  @Volatile
  private var constructorRef: Constructor<SyncResponse>? = null

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("SyncResponse").append(')') }

  override fun fromJson(reader: JsonReader): SyncResponse {
      var generatedAt: String? = null
      var count: Int? = null
      var total: Int? = null
      var page: Int? = null
      var pageSize: Int? = null
      var hasMore: Boolean? = null
      var numbers: List<NumberEntry>? = null
      var prefixes: List<PrefixApiEntry>? = null
      // All bits start set, each one marking a defaulted parameter as not supplied; only bit 7
      // (0x80, the eighth parameter, prefixes) is ever cleared.
      var mask0 = -1
      reader.beginObject()
      while (reader.hasNext()) {
          when (reader.selectName(options)) {
              -1 -> {
                  reader.skipName()
                  reader.skipValue()
              }
              0 -> {
                  generatedAt = stringAdapter.fromJson(reader)
                  // An explicit JSON null for a required field fails here, naming both the Kotlin
                  // and JSON names; a key that never appears is caught after endObject instead.
                  if (generatedAt == null) {
                      throw Util.unexpectedNull("generatedAt", "generated_at", reader)
                  }
              }
              1 -> {
                  count = intAdapter.fromJson(reader)
                  if (count == null) {
                      throw Util.unexpectedNull("count", "count", reader)
                  }
              }
              2 -> {
                  total = intAdapter.fromJson(reader)
                  if (total == null) {
                      throw Util.unexpectedNull("total", "total", reader)
                  }
              }
              3 -> {
                  page = intAdapter.fromJson(reader)
                  if (page == null) {
                      throw Util.unexpectedNull("page", "page", reader)
                  }
              }
              4 -> {
                  pageSize = intAdapter.fromJson(reader)
                  if (pageSize == null) {
                      throw Util.unexpectedNull("pageSize", "page_size", reader)
                  }
              }
              5 -> {
                  hasMore = booleanAdapter.fromJson(reader)
                  if (hasMore == null) {
                      throw Util.unexpectedNull("hasMore", "has_more", reader)
                  }
              }
              6 -> {
                  numbers = listOfNumberEntryAdapter.fromJson(reader)
                  if (numbers == null) {
                      throw Util.unexpectedNull("numbers", "numbers", reader)
                  }
              }
              7 -> {
                  // Null is accepted here, and reading the key, even with a null value, clears bit
                  // 7 so prefixes counts as supplied.
                  prefixes = nullableListOfPrefixApiEntryAdapter.fromJson(reader)
                  mask0 = mask0 and 0x80.inv()
              }
              else -> Unit
          }
      }
      reader.endObject()
      // For example "prefixes": null makes mask0 -1 with bit 7 cleared and takes this branch,
      // passing null straight in, while an object with no prefixes key leaves mask0 at -1 and goes
      // to the else branch.
      if (mask0 == 0xffffff7f.toInt()) {
          // All parameters with defaults are set, invoke the constructor directly
          return SyncResponse(
              generatedAt = generatedAt ?: throw Util.missingProperty("generatedAt",
                  "generated_at", reader),
              count = count ?: throw Util.missingProperty("count", "count", reader),
              total = total ?: throw Util.missingProperty("total", "total", reader),
              page = page ?: throw Util.missingProperty("page", "page", reader),
              pageSize = pageSize ?: throw Util.missingProperty("pageSize", "page_size", reader
              ),
              hasMore = hasMore ?: throw Util.missingProperty("hasMore", "has_more", reader),
              numbers = numbers ?: throw Util.missingProperty("numbers", "numbers", reader),
              prefixes = prefixes
          )
      } else {
          // Reflectively invoke the synthetic defaults constructor (lazily looked up)
          @Suppress("UNCHECKED_CAST")
          val localConstructor: Constructor<SyncResponse> = this.constructorRef ?:
              SyncResponse::class.java.getDeclaredConstructor(String::class.java,
              Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
              Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
              Boolean::class.javaPrimitiveType, List::class.java, List::class.java,
              Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef =
              it }
          // The looked-up parameter types must match SyncResponse's properties in order, followed
          // by the Int mask and the marker; otherwise getDeclaredConstructor throws. Set bit 7
          // makes the constructor use the default null for prefixes, and the trailing null fills
          // the marker slot.
          return localConstructor.newInstance(
              generatedAt ?: throw Util.missingProperty("generatedAt", "generated_at", reader),
              count ?: throw Util.missingProperty("count", "count", reader),
              total ?: throw Util.missingProperty("total", "total", reader),
              page ?: throw Util.missingProperty("page", "page", reader),
              pageSize ?: throw Util.missingProperty("pageSize", "page_size", reader),
              hasMore ?: throw Util.missingProperty("hasMore", "has_more", reader),
              numbers ?: throw Util.missingProperty("numbers", "numbers", reader),
              prefixes,
              mask0,
              null
          )
      }
  }

  /**
   * Writes every field under the same names fromJson reads, so the output parses back to an equal
   * object; whether a null prefixes is written depends on the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value_: SyncResponse?) {
      if (value_ == null) {
          throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
      }
      writer.beginObject()
      writer.name("generated_at")
      stringAdapter.toJson(writer, value_.generatedAt)
      writer.name("count")
      intAdapter.toJson(writer, value_.count)
      writer.name("total")
      intAdapter.toJson(writer, value_.total)
      writer.name("page")
      intAdapter.toJson(writer, value_.page)
      writer.name("page_size")
      intAdapter.toJson(writer, value_.pageSize)
      writer.name("has_more")
      booleanAdapter.toJson(writer, value_.hasMore)
      writer.name("numbers")
      listOfNumberEntryAdapter.toJson(writer, value_.numbers)
      writer.name("prefixes")
      nullableListOfPrefixApiEntryAdapter.toJson(writer, value_.prefixes)
      writer.endObject()
  }
}
