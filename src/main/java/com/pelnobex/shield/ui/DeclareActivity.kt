/*
 * Lets the user report a phone number as abusive and sends the report to the remote API. The
 * caller may pass a number in the "phone_number" extra: if it passes the format check the field is
 * pre-filled and locked, otherwise the user types one. On submit the number is checked again,
 * normalized to an international form on the IO dispatcher and posted with a timestamp and a
 * "[type] note" comment. A successful post swaps the form for a success panel, and a failure shows
 * the error and re-arms the button. The coroutine scope lives until onDestroy cancels it.
 */
package com.pelnobex.shield.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.pelnobex.shield.R
import com.pelnobex.shield.api.ReportRequest
import com.pelnobex.shield.api.PelnobexApiClient

import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeclareActivity : AppCompatActivity() {

    /**
     * Main dispatcher, so code after withContext can touch views directly.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private lateinit var phoneNumberInput: EditText
    private lateinit var noteInput:         EditText
    private lateinit var typeRadioGroup:    RadioGroup
    private lateinit var submitButton:      Button
    private lateinit var declareError:      TextView
    private lateinit var formSection:       LinearLayout
    private lateinit var successSection:    LinearLayout
    private lateinit var doneButton:        Button

    /**
     * Stays empty unless the extra passes the format check, so an invalid extra behaves like no
     * extra.
     */
    private var numberToDeclare = ""
    private var isManualEntry   = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_declare)

        val prefilled  = intent.getStringExtra("phone_number")
        // Numéro absent ou vide → saisie libre
        isManualEntry  = prefilled.isNullOrBlank()

        // Valider le numéro reçu
        numberToDeclare = if (prefilled != null && Regex("^\\+?[0-9]{3,20}$").matches(prefilled.trim()))
            prefilled else ""

        formSection     = findViewById(R.id.formSection)
        successSection  = findViewById(R.id.successSection)
        phoneNumberInput = findViewById(R.id.phoneNumberInput)
        typeRadioGroup  = findViewById(R.id.typeRadioGroup)
        noteInput       = findViewById(R.id.noteInput)
        submitButton    = findViewById(R.id.submitButton)
        declareError    = findViewById(R.id.declareError)
        doneButton      = findViewById(R.id.doneButton)

        // Pre-fill et verrouiller le champ si le numéro est connu et valide
        if (numberToDeclare.isNotBlank()) {
            phoneNumberInput.setText(numberToDeclare)
        }
        // Locked only when a valid number arrived. A non-blank but invalid extra leaves the field
        // empty and editable.
        phoneNumberInput.isEnabled = isManualEntry || numberToDeclare.isBlank()

        submitButton.setOnClickListener {
            val rawNumber = phoneNumberInput.text.toString().trim()
            // The number is re-checked here because the field may be editable, so the declared
            // number can differ from the extra.
            if (rawNumber.isBlank() || !rawNumber.matches(Regex("^\\+?[0-9]{3,20}$"))) {
                showError(getString(R.string.error_invalid_number)); return@setOnClickListener
            }
            // With no button checked the id is -1, so the lookup yields null and the type falls
            // back to "Autre".
            val selectedType = findViewById<RadioButton>(typeRadioGroup.checkedRadioButtonId)?.text?.toString() ?: "Autre"
            val note = noteInput.text.toString()
            declareError.visibility = View.GONE
            // Disabling the button blocks a second submit while the request runs. showError turns
            // it back on, and on success the form is hidden instead.
            submitButton.isEnabled = false
            submitButton.text = getString(R.string.sending)
            submitDeclaration(rawNumber, selectedType, note)
        }

        // Starts MainActivity and closes this screen, so Back does not return to the finished
        // form.
        doneButton.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    /**
     * Cancelling stops any pending request coroutine, so it never updates views after destruction.
     */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }

    private fun submitDeclaration(number: String, type: String, note: String) {
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // Normaliser : ne garder que les chiffres et le +
                    val normalizedNumber = number.filter { it.isDigit() || it == '+' }
                        .let { n ->
                            when {
                                // Déjà au format international
                                n.startsWith("+")  -> n
                                // Format 00 → +
                                n.startsWith("00") -> "+" + n.drop(2)
                                // Format national 0X → +33
                                n.startsWith("0")  -> "+33" + n.drop(1)
                                // Autre → préfixer +
                                else               -> "+$n"
                            }
                        }

                    // ISO-8601 UTC instant taken at send time, not at form entry.
                    val sentAt  = Instant.now().toString()
                    // With an empty note, "[Autre] " is trimmed to "[Autre]".
                    val comment = "[$type] $note".trim()
                    val req     = ReportRequest(normalizedNumber, sentAt, comment)

                    PelnobexApiClient.api.reportNumber(req)
                }
                // Reached on the main thread only if the whole IO block finished without throwing.
                onSubmitSuccess()
            } catch (e: Exception) {
                Log.e("DeclareActivity", "Report failed: ${e.message}", e)
                // The message is cut to 80 characters so the error text stays short, and a null
                // message becomes a fixed fallback.
                val detail = e.message?.take(80) ?: "Erreur inconnue"
                showError("${getString(R.string.error_network)}\n$detail")
            }
        }
    }

    private fun onSubmitSuccess() {
        formSection.visibility    = View.GONE
        successSection.visibility = View.VISIBLE
    }

    private fun showError(message: String) {
        declareError.text         = message
        declareError.visibility   = View.VISIBLE
        submitButton.isEnabled    = true
        submitButton.text         = getString(R.string.btn_submit_declaration)
    }
}
