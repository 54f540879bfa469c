/*
 * Shows the title and subtitle of one lesson, read from intent extras, above a body text. The
 * extras are read before the views are bound, and a missing extra becomes an empty string. The
 * body is the same fixed passage whichever lesson was opened.
 */
package com.pelnobex.shield.ui.academy

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.pelnobex.shield.R

class LessonDetailActivity : AppCompatActivity() {

    private lateinit var titleText: TextView
    private lateinit var subtitleText: TextView
    private lateinit var bodyText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lesson_detail)

        // If the activity is started without these extras, the title and subtitle fields appear
        // blank instead of failing.
        val lessonTitle = intent.getStringExtra("lesson_title") ?: ""
        val lessonSubtitle = intent.getStringExtra("lesson_subtitle") ?: ""

        supportActionBar?.title = getString(R.string.title_academy)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        titleText = findViewById(R.id.titleText)
        subtitleText = findViewById(R.id.subtitleText)
        bodyText = findViewById(R.id.bodyText)
        val startQuizButton: Button = findViewById(R.id.startQuizButton)

        // Le bouton n'a aucune action associée
        startQuizButton.setOnClickListener { }

        titleText.text = lessonTitle
        subtitleText.text = lessonSubtitle
        // trimIndent strips the shared leading indentation and the first and last blank lines, so
        // the passage starts flush left, while the blank lines inside still set the bullet list
        // apart.
        bodyText.text = """
            Les arnaques téléphoniques sont de plus en plus sophistiquées.
            Voici les principaux signes qui doivent vous alerter :
            
            • L'appelant prétend représenter votre banque ou un organisme officiel
            • Il vous demande de communiquer des codes ou mots de passe
            • Il insiste sur l'urgence de la situation
            • Il vous demande d'installer une application
            • Le numéro affiché semble suspect ou masqué
            
            En cas de doute, raccrochez et contactez directement l'organisme
            via son numéro officiel.
        """.trimIndent()
    }

    /**
     * Up acts like Back, closing this screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }
}
