/*
 * Pairs a prefix string with its label, as both appear in JSON.
 */
package com.pelnobex.shield.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PrefixApiEntry(
    val prefix: String,
    val label: String,
)
