/*
 * Shows a summary form for a call incident, built from the "phone_number" and "incident_date"
 * extras. A number that fails the format check is replaced by a "number unknown" string, and a
 * missing date is replaced by the current local time. The form offers a spinner of four fixed call
 * statuses, five information checkboxes and a note field. The generate button only shows a toast
 * with its own label.
 */
package com.pelnobex.shield.ui

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.pelnobex.shield.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class IncidentActivity : AppCompatActivity() {

    private lateinit var phoneNumberText: TextView
    private lateinit var incidentDateText: TextView
    private lateinit var statusSpinner: Spinner
    private lateinit var checkBankDetails: CheckBox
    private lateinit var checkSmsCode: CheckBox
    private lateinit var checkLink: CheckBox
    private lateinit var checkOtherInfo: CheckBox
    private lateinit var checkInstalledApp: CheckBox
    private lateinit var noteInput: EditText
    private lateinit var generateButton: Button

    private var phoneNumber: String = ""
    private var incidentDate: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incident)

        // The same pattern as the declare form, an optional + and 3 to 20 digits, but with no
        // trimming, so surrounding spaces make the number unknown.
        phoneNumber = intent.getStringExtra("phone_number")
            ?.takeIf { it.matches(Regex("^\\+?[0-9]{3,20}$")) }
            ?: getString(R.string.number_unknown)

        // A supplied date is shown as-is. The fallback uses the day/month/year 24-hour pattern
        // with French locale formatting.
        incidentDate = intent.getStringExtra("incident_date")
            ?: SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(Date())

        phoneNumberText = findViewById(R.id.phoneNumber)
        incidentDateText = findViewById(R.id.incidentDate)
        statusSpinner = findViewById(R.id.statusSpinner)
        checkBankDetails = findViewById(R.id.checkBankDetails)
        checkSmsCode = findViewById(R.id.checkSmsCode)
        checkLink = findViewById(R.id.checkLink)
        checkOtherInfo = findViewById(R.id.checkOtherInfo)
        checkInstalledApp = findViewById(R.id.checkInstalledApp)
        noteInput = findViewById(R.id.noteInput)
        generateButton = findViewById(R.id.generateButton)

        phoneNumberText.text = phoneNumber
        incidentDateText.text = incidentDate

        // The labels are fixed French strings rather than resources, so they do not follow the
        // device language.
        val statuses = arrayOf(
            "Appel reçu - aucune action",
            "Appel décroché - conversation",
            "Appel décroché - informations partagées",
            "Tentative d'arnaque identifiée"
        )
        // The platform's simple layouts draw the closed spinner and its drop-down list. The first
        // status is selected by default.
        val spinnerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, statuses)
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        statusSpinner.adapter = spinnerAdapter

        // Nothing is read from the spinner, checkboxes or note here. The click only shows a toast
        // with the button's label.
        generateButton.setOnClickListener {
            Toast.makeText(this, getString(R.string.btn_generate_report), Toast.LENGTH_SHORT).show()
        }
    }
}
