/*
 * Converts PrefixApiEntry to and from a JSON object with the keys prefix and label, using one
 * shared String adapter. fromJson fills a nullable local for each key, skips any other key, and
 * builds the entry only after the object ends; toJson writes both keys in the same order.
 */
package com.pelnobex.shield.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PrefixApiEntryJsonAdapter(moshi: Moshi) : JsonAdapter<PrefixApiEntry>() {
    /**
     * Index 0 is prefix and index 1 is label, and the when in fromJson depends on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("prefix", "label")

    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "prefix")

    /**
     * 36 is the exact length of the result: 21 characters before the type name, 14 for
     * PrefixApiEntry and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(36) {
            append("GeneratedJsonAdapter(").append("PrefixApiEntry").append(')') }

    override fun fromJson(reader: JsonReader): PrefixApiEntry {
        var prefix: String? = null
        var label: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null throws at once, and a repeated key keeps its last value.
                0 -> prefix = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("prefix", "prefix", reader)
                1 -> label = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("label", "label", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key that never appeared is reported here, with prefix checked before label.
        return PrefixApiEntry(
                prefix = prefix ?: throw Util.missingProperty("prefix", "prefix", reader),
                label = label ?: throw Util.missingProperty("label", "label", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: PrefixApiEntry?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("prefix")
        stringAdapter.toJson(writer, value_.prefix)
        writer.name("label")
        stringAdapter.toJson(writer, value_.label)
        writer.endObject()
    }
}
