/*
 * Checks the Academy lesson list and the lesson detail screen. The list screen shows a progress
 * bar and no adapter until one second of main looper time has passed, then fills the RecyclerView.
 * A tapped row opens LessonDetailActivity with the lesson's title and subtitle as extras. The
 * detail screen shows those extras with a fixed body and the Academy title, and both screens
 * finish on up navigation.
 */
package com.pelnobex.shield.ui.academy

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelnobex.shield.R
import com.pelnobex.shield.layOut
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AcademyActivityTest {
    @Test
    fun lessonsLoadAfterOneSecondAndATapOpensTheLesson() {
        val academy = Robolectric.buildActivity(AcademyActivity::class.java).setup().get()
        val list = academy.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(View.VISIBLE, academy.findViewById<View>(R.id.progressBar).visibility)
        // No adapter is set until the one-second delay has run.
        assertNull(list.adapter)
        shadowOf(academy.mainLooper).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, academy.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(View.GONE, academy.findViewById<View>(R.id.emptyText).visibility)
        // RecyclerView creates its row children only on layout, so rows are read with getChildAt
        // after layOut.
        layOut(list)
        // Of the first four lessons, only the fourth carries the video badge.
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.VISIBLE),
            (0 until 4).map { list.getChildAt(it).findViewById<View>(R.id.videoBadge).visibility })

        // Row 1 is the second lesson; its title and subtitle travel to the detail screen as
        // extras.
        list.getChildAt(1).performClick()
        val next = shadowOf(academy).nextStartedActivity
        assertEquals(LessonDetailActivity::class.java.name, next.component!!.className)
        assertEquals("Reconnaître les appels frauduleux", next.getStringExtra("lesson_title"))
        assertEquals("Comprendre les techniques courantes des escrocs téléphoniques", next.getStringExtra("lesson_subtitle"))
        // Up navigation is handled here and finishes the screen.
        assertTrue(academy.onSupportNavigateUp())
        assertTrue(academy.isFinishing)
    }

    @Test
    fun lessonDetailShowsTitleSubtitleAndBody() {
        val detail = Robolectric.buildActivity(LessonDetailActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), LessonDetailActivity::class.java)
                .putExtra("lesson_title", "Sécurité des emails").putExtra("lesson_subtitle", "Détecter")).setup().get()
        val text = { id: Int -> detail.findViewById<TextView>(id).text.toString() }
        assertEquals("Sécurité des emails", text(R.id.titleText))
        assertEquals("Détecter", text(R.id.subtitleText))
        // Only the opening of the body is compared, so the rest of the text can change without
        // breaking the test.
        assertTrue(text(R.id.bodyText).startsWith("Les arnaques téléphoniques sont de plus en plus sophistiquées.\nVoici"))
        assertEquals("Academy", detail.supportActionBar!!.title)
        assertTrue(detail.onSupportNavigateUp())
        assertTrue(detail.isFinishing)
    }
}
