/*
 * Opens IncidentActivity with phone_number and incident_date extras and checks the prefilled form.
 * It verifies the number and date shown, the four call statuses offered by the spinner in order,
 * the five disclosure checkboxes starting unchecked, and the toast from the generate button. A
 * second test checks the fallbacks: a number that fails the screen's check is shown as Numéro
 * inconnu, and a missing date is replaced by the current time.
 */
package com.pelnobex.shield.ui

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import com.pelnobex.shield.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class IncidentActivityTest {
    /**
     * A null extra is stored as null, which the screen reads as a missing value.
     */
    private fun open(number: String?, date: String?) = Robolectric.buildActivity(IncidentActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), IncidentActivity::class.java)
            .putExtra("phone_number", number).putExtra("incident_date", date)).setup().get()

    private fun IncidentActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun formShowsTheNumberDateStatusesAndChecksAndGenerateToasts() {
        val incident = open("+33612345678", "01/12/2026 10:30")
        assertEquals("+33612345678", incident.text(R.id.phoneNumber))
        assertEquals("01/12/2026 10:30", incident.text(R.id.incidentDate))
        val statuses = incident.findViewById<Spinner>(R.id.statusSpinner).adapter
        assertEquals(listOf("Appel reçu - aucune action", "Appel décroché - conversation",
            "Appel décroché - informations partagées", "Tentative d'arnaque identifiée"),
            (0 until statuses.count).map { statuses.getItem(it) })
        for (id in listOf(R.id.checkBankDetails, R.id.checkSmsCode, R.id.checkLink, R.id.checkOtherInfo, R.id.checkInstalledApp)) {
            assertFalse(incident.findViewById<CheckBox>(id).isChecked)
        }
        incident.findViewById<View>(R.id.generateButton).performClick()
        // Generating only shows a toast carrying the button's action name.
        assertEquals("Générer le rapport", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun malformedNumberIsUnknownAndMissingDateIsNow() {
        // The current minute is formatted before and after opening, so the assertion holds even if
        // the minute rolls over while the activity is built.
        val before = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(System.currentTimeMillis())
        // The leading space alone is enough for the number to be rejected.
        val incident = open(" +33612345678", null)
        val after = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(System.currentTimeMillis())
        assertEquals("Numéro inconnu", incident.text(R.id.phoneNumber))
        assert(incident.text(R.id.incidentDate) in setOf(before, after))
    }
}
