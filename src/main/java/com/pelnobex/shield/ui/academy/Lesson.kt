/*
 * Immutable lesson record; viewed toggles the list item's badge.
 */
package com.pelnobex.shield.ui.academy

data class Lesson(
    val id: String,
    val title: String,
    val subtitle: String,
    val viewed: Boolean
)
