/*
 * Converts NumberEntry to and from a JSON object with seven fixed keys. fromJson matches each key
 * to its index in the options table and fills one nullable local per property, skipping keys it
 * does not know. It builds the entry only after the object closes, so a key given as JSON null
 * fails at once while a key that never appears fails at the end. toJson writes the same keys in
 * the same order through the three shared value adapters.
 */
package com.pelnobex.shield.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class NumberEntryJsonAdapter(moshi: Moshi) : JsonAdapter<NumberEntry>() {
    /**
     * The position of each name here is the index selectName returns, so the when branches in
     * fromJson must stay in this order; inserting a name shifts every later case.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id",
            "number",
            "status",
            "label",
            "source",
            "trust_score",
            "created_at")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "id")

    /**
     * This single String adapter serves all five String properties, even though it is labelled
     * with number.
     */
    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "number")

    private val doubleAdapter: JsonAdapter<Double> =
            moshi.adapter(Double::class.javaPrimitiveType, emptySet(), "trustScore")

    /**
     * The capacity 33 is the exact length of the result: 21 characters before the type name, 11
     * for NumberEntry and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(33) {
            append("GeneratedJsonAdapter(").append("NumberEntry").append(')') }

    override fun fromJson(reader: JsonReader): NumberEntry {
        // Every local starts as null, so after the loop a null means that key never appeared in
        // the object.
        var id: Int? = null
        var number: String? = null
        var status: String? = null
        var label: String? = null
        var source: String? = null
        var trustScore: Double? = null
        var createdAt: String? = null
        reader.beginObject()
        // If a key repeats, its later value overwrites the earlier one.
        while (reader.hasNext()) {
            // selectName returns the key's position in options, or -1 for a name not in the table.
            when (reader.selectName(options)) {
                // A key that is present with a JSON null value throws here, naming both the Kotlin
                // property and the JSON key.
                0 -> id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> number = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("number", "number", reader)
                2 -> status = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("status", "status", reader)
                3 -> label = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("label", "label", reader)
                4 -> source = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("source", "source", reader)
                // The value is read as a Double, so an integer such as 5 becomes 5.0.
                5 -> trustScore = doubleAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("trustScore", "trust_score", reader)
                6 -> createdAt = stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("createdAt", "created_at", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The value has to be skipped as well, or the loop would next find it where a
                    // name is expected.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing keys are checked here in constructor order, so an object lacking both id and
        // label reports only id.
        return NumberEntry(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                number = number ?: throw Util.missingProperty("number", "number", reader),
                status = status ?: throw Util.missingProperty("status", "status", reader),
                label = label ?: throw Util.missingProperty("label", "label", reader),
                source = source ?: throw Util.missingProperty("source", "source", reader),
                trustScore = trustScore ?: throw Util.missingProperty("trustScore", "trust_score",
                        reader),
                createdAt = createdAt ?: throw Util.missingProperty("createdAt", "created_at",
                        reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: NumberEntry?) {
        if (value_ == null) {
            // A null entry is rejected instead of being written as JSON null, and the message
            // points callers to nullSafe.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // The JSON key names are written, not the property names, so anything written here reads
        // back through fromJson with the same values.
        writer.name("id")
        intAdapter.toJson(writer, value_.id)
        writer.name("number")
        stringAdapter.toJson(writer, value_.number)
        writer.name("status")
        stringAdapter.toJson(writer, value_.status)
        writer.name("label")
        stringAdapter.toJson(writer, value_.label)
        writer.name("source")
        stringAdapter.toJson(writer, value_.source)
        writer.name("trust_score")
        doubleAdapter.toJson(writer, value_.trustScore)
        writer.name("created_at")
        stringAdapter.toJson(writer, value_.createdAt)
        writer.endObject()
    }
}
