/*
 * Drives DeclareActivity through Robolectric, with the report endpoint answered by Backend, and
 * checks what the form sends, what it refuses and what it shows. Each test opens the screen
 * through open, sometimes with a phone_number extra, then fills the fields and calls submit.
 * Afterwards it reads the request bodies recorded for /v1/report. The checks cover normalising the
 * number to international form, the note format, locking a valid prefilled number, and the error
 * shown when the server fails.
 */
package com.pelnobex.shield.ui

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.pelnobex.shield.Backend
import com.pelnobex.shield.R
import com.pelnobex.shield.waitUntil
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class DeclareActivityTest {
    /**
     * Canned server reply to a report; the tests only need it to be accepted, and none of its
     * fields are asserted.
     */
    private val report = """{"id":1,"number":"+33612345678","report_count":1,"threshold":3,
        "number_added_to_blocklist":false,"current_status":"UNKNOWN"}"""

    /**
     * With no argument the extra is put as null, which the screen takes as no prefilled number.
     */
    private fun open(number: String? = null) = Robolectric.buildActivity(DeclareActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), DeclareActivity::class.java).putExtra("phone_number", number)).setup().get()

    /**
     * Passing null keeps whatever the number field already holds, which the prefilled test relies
     * on.
     */
    private fun DeclareActivity.submit(number: String? = null) {
        if (number != null) findViewById<EditText>(R.id.phoneNumberInput).setText(number)
        findViewById<View>(R.id.submitButton).performClick()
    }

    private fun sentReports() = Backend.sent("/v1/report")

    @Test
    fun validNumberIsNormalisedAndReportedThenDoneReturnsToMain() {
        Backend.serve("/v1/report" to { Backend.json(report) })
        val declare = open()
        val types = declare.findViewById<RadioGroup>(R.id.typeRadioGroup)
        // Picks the second type option, so the note must start with that button's own label in
        // brackets.
        types.check(types.getChildAt(1).id)
        declare.findViewById<EditText>(R.id.noteInput).setText("faux conseiller")
        declare.submit("0612345678")
        // The reply arrives asynchronously, so the test waits for the success section before
        // asserting.
        waitUntil { declare.findViewById<View>(R.id.successSection).visibility == View.VISIBLE }
        assertEquals(View.GONE, declare.findViewById<View>(R.id.formSection).visibility)
        val sent = sentReports().single()
        // The national form 0612345678 is sent as +33612345678: the leading 0 becomes the +33
        // country code.
        assertEquals("+33612345678", sent.getString("number"))
        assertEquals("[${(types.getChildAt(1) as RadioButton).text}] faux conseiller", sent.getString("reporter_note"))
        assertEquals("FR", sent.getString("user_region"))
        // Fails the test if received_at is not an ISO-8601 instant string.
        Instant.parse(sent.getString("received_at"))

        declare.findViewById<View>(R.id.doneButton).performClick()
        // Done starts MainActivity and finishes this screen.
        assertEquals(MainActivity::class.java.name, shadowOf(declare).nextStartedActivity.component!!.className)
        assertTrue(declare.isFinishing)
    }

    @Test
    fun blankOrMalformedNumbersAreRefused() {
        Backend.serve("/v1/report" to { Backend.json(report) })
        val declare = open()
        // Each entry is refused before any request is made: blank, spaced digits, too short, too
        // long, and a doubled plus sign.
        for (number in listOf("", "06 12 34 56 78", "12", "+33612345678901234567890", "++33612")) {
            declare.submit(number)
            assertEquals(declare.getString(R.string.error_invalid_number), declare.findViewById<TextView>(R.id.declareError).text)
        }
        assertTrue(sentReports().isEmpty())
    }

    @Test
    fun prefilledNumberIsLockedAndKeepsItsInternationalForm() {
        Backend.serve("/v1/report" to { Backend.json(report) })
        val declare = open("0044201234567")
        assertFalse(declare.findViewById<View>(R.id.phoneNumberInput).isEnabled)
        declare.submit()
        waitUntil { sentReports().isNotEmpty() }
        // The international 00 prefix is rewritten to +, so 0044201234567 is sent as +44201234567.
        assertEquals("+44201234567", sentReports().single().getString("number"))
        // With no type chosen and no note typed, the note holds only the bracketed label of the
        // default type.
        assertEquals("[Autre]", sentReports().single().getString("reporter_note"))

        // A prefilled number that fails the check is dropped and the field stays free.
        val other = open("06-12-34")
        assertTrue(other.findViewById<View>(R.id.phoneNumberInput).isEnabled)
        assertEquals("", other.findViewById<EditText>(R.id.phoneNumberInput).text.toString())
    }

    @Test
    fun networkErrorShowsTheMessage() {
        Backend.serve("/v1/report" to { MockResponse().setResponseCode(503) })
        val declare = open("+33612345678")
        declare.submit()
        val error = declare.findViewById<TextView>(R.id.declareError)
        waitUntil { error.visibility == View.VISIBLE }
        // The shown text is the network error string, a newline, then the HTTP status code and the
        // reason phrase MockWebServer gives a 503.
        assertEquals(declare.getString(R.string.error_network) + "\nHTTP 503 Server Error", error.text)
        assertEquals(View.GONE, declare.findViewById<View>(R.id.successSection).visibility)
    }
}
