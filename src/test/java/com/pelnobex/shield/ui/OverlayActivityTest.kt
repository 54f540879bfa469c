/*
 * Opens OverlayActivity with phone_number and threat_level extras and checks which title, subtitle
 * and advice strings it shows for each level, and where its buttons lead. open builds a fresh
 * activity per call, and texts reads the three text views in a fixed order. The button test also
 * checks that the number is passed on to the next screen and that the overlay finishes.
 */
package com.pelnobex.shield.ui

import android.content.Intent
import android.widget.TextView
import com.pelnobex.shield.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OverlayActivityTest {
    private fun open(number: String?, level: String?) = Robolectric.buildActivity(OverlayActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), OverlayActivity::class.java)
            .putExtra("phone_number", number).putExtra("threat_level", level)).setup().get()

    private fun OverlayActivity.texts() = listOf(R.id.warningTitle, R.id.overlaySubtitle, R.id.adviceText)
        .map { findViewById<TextView>(it).text.toString() }

    @Test
    fun textsFollowTheThreatLevel() {
        val app = RuntimeEnvironment.getApplication()
        val danger = listOf(R.string.overlay_danger_title, R.string.number_reported_fraud, R.string.hang_up_block).map(app::getString)
        // Both danger and a missing level give the danger texts.
        assertEquals(danger, open("+33612345678", "danger").texts())
        assertEquals(danger, open("+33612345678", null).texts())
        assertEquals(listOf(R.string.overlay_suspicious_title, R.string.warning_default_message, R.string.never_share_codes).map(app::getString),
            open("+33612345678", "suspicious").texts())
        // Levels are matched case-sensitively: DANGER is not danger, so it falls to the general
        // warning texts.
        assertEquals(listOf(R.string.overlay_warning_title, R.string.overlay_default_message, R.string.never_share_codes).map(app::getString),
            open("+33612345678", "DANGER").texts())
    }

    @Test
    fun buttonsOpenDeclareAndIncidentWithTheNumberAndDismissCloses() {
        // Report leads to DeclareActivity and the incident button to IncidentActivity; each
        // iteration opens a fresh overlay because the click finishes it.
        for ((button, target) in listOf(R.id.reportButton to DeclareActivity::class.java, R.id.incidentButton to IncidentActivity::class.java)) {
            val overlay = open("+33612345678", "danger")
            assertEquals("+33612345678", overlay.findViewById<TextView>(R.id.phoneNumber).text.toString())
            overlay.findViewById<TextView>(button).performClick()
            val next = shadowOf(overlay).nextStartedActivity
            assertEquals(target.name, next.component!!.className)
            assertEquals("+33612345678", next.getStringExtra("phone_number"))
            assertTrue(overlay.isFinishing)
        }
        val overlay = open(null, "danger")
        // A null number is shown as Numéro inconnu, and dismiss only finishes the screen.
        assertEquals("Numéro inconnu", overlay.findViewById<TextView>(R.id.phoneNumber).text.toString())
        overlay.findViewById<TextView>(R.id.dismissButton).performClick()
        assertTrue(overlay.isFinishing)
    }
}
