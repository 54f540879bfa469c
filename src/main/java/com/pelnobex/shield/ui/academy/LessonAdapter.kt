/*
 * Binds lessons to item_lesson rows and reports taps through a callback. onCreateViewHolder
 * inflates a row and caches its three text views, and onBindViewHolder fills them from the lesson
 * at that position. The list is read directly, so the item count follows its current size.
 */
package com.pelnobex.shield.ui.academy

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnobex.shield.R

class LessonAdapter(
    private val lessons: List<Lesson>,
    private val onLessonClick: (Lesson) -> Unit
) : RecyclerView.Adapter<LessonAdapter.LessonViewHolder>() {

    inner class LessonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.title)
        val summary: TextView = itemView.findViewById(R.id.summary)
        val videoBadge: TextView = itemView.findViewById(R.id.videoBadge)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LessonViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_lesson, parent, false)
        return LessonViewHolder(view)
    }

    override fun onBindViewHolder(holder: LessonViewHolder, position: Int) {
        val lesson = lessons[position]
        holder.title.text = lesson.title
        holder.summary.text = lesson.subtitle
        // The badge is visible only when viewed is true, for example the password lesson.
        holder.videoBadge.visibility = if (lesson.viewed) View.VISIBLE else View.GONE
        // The listener is reset on every bind, so a recycled row reports the lesson it now shows
        // rather than an earlier one.
        holder.itemView.setOnClickListener { onLessonClick(lesson) }
    }

    override fun getItemCount(): Int = lessons.size
}
