/*
 * Shows a list of lessons and opens a detail screen for the one tapped. onCreate binds the views,
 * shows the progress bar, and schedules loadLessons to run one second later. loadLessons refills
 * the shared lessons list with four fixed entries, hides the spinner and attaches a LessonAdapter
 * whose click callback is openLesson. openLesson passes the lesson's id, title and subtitle to
 * LessonDetailActivity as intent extras.
 */
package com.pelnobex.shield.ui.academy

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnobex.shield.R

class AcademyActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyText: TextView
    /**
     * The adapter keeps a reference to this same list, and it is cleared before each fill so a
     * repeated load does not duplicate entries.
     */
    private val lessons = ArrayList<Lesson>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_academy)

        supportActionBar?.title = getString(R.string.title_academy)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        recyclerView = findViewById(R.id.recyclerView)
        progressBar = findViewById(R.id.progressBar)
        emptyText = findViewById(R.id.emptyText)
        recyclerView.layoutManager = LinearLayoutManager(this)

        // Simuler le chargement des leçons disponibles
        progressBar.visibility = View.VISIBLE
        // The spinner stays visible for 1000 ms before the list is filled, and the view's handler
        // then runs loadLessons on the main thread.
        progressBar.postDelayed({
            loadLessons()
        }, 1000)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation goes through the back dispatcher, so Up behaves the same as Back, and
        // returning true marks the event as handled.
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    private fun loadLessons() {
        lessons.clear()
        lessons.addAll(
            listOf(
                Lesson(
                    "lesson_banking_fraud",
                    "Identifier les arnaques bancaires",
                    "Apprenez à reconnaître les tentatives d'hameçonnage et d'usurpation d'identité bancaire",
                    viewed = false
                ),
                Lesson(
                    "lesson_phone_scam",
                    "Reconnaître les appels frauduleux",
                    "Comprendre les techniques courantes des escrocs téléphoniques",
                    viewed = false
                ),
                Lesson(
                    "lesson_email_security",
                    "Sécurité des emails",
                    "Détecter les emails malveillants et éviter les pièces jointes dangereuses",
                    viewed = false
                ),
                Lesson(
                    "lesson_password",
                    "Bonnes pratiques de mots de passe",
                    "Créer et gérer des mots de passe robustes",
                    viewed = true
                )
            )
        )

        progressBar.visibility = View.GONE
        // With the four lessons just added this resolves to GONE; the empty message only shows if
        // the list ends up with no entries.
        emptyText.visibility = if (lessons.isEmpty()) View.VISIBLE else View.GONE

        // A new adapter is created on each load, and it reads lessons directly, so changing the
        // list later would need a notify call to refresh the rows.
        val adapter = LessonAdapter(lessons) { lesson -> openLesson(lesson) }
        recyclerView.adapter = adapter
    }

    private fun openLesson(lesson: Lesson) {
        // These extra keys must match the ones LessonDetailActivity reads; only lesson_title and
        // lesson_subtitle are read there.
        val intent = Intent(this, LessonDetailActivity::class.java).apply {
            putExtra("lesson_id", lesson.id)
            putExtra("lesson_title", lesson.title)
            putExtra("lesson_subtitle", lesson.subtitle)
        }
        startActivity(intent)
    }
}
