/*
 * Shows a warning screen about a call, using the "phone_number" and "threat_level" extras of the
 * launching intent. onCreate reads both extras before initViews binds the views and picks the
 * title, subtitle and advice for the level. Every button closes the screen, and two of them first
 * pass the number on to a follow-up screen.
 */
package com.pelnobex.shield.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.pelnobex.shield.R

class OverlayActivity : AppCompatActivity() {

    private lateinit var warningTitle: TextView
    private lateinit var overlaySubtitle: TextView
    private lateinit var phoneNumberText: TextView
    private lateinit var tipText: TextView
    private lateinit var adviceText: TextView
    private lateinit var reportButton: Button
    private lateinit var incidentButton: Button
    private lateinit var dismissButton: Button

    /**
     * Holds the number that is shown and passed on. onCreate replaces it with the intent extra, or
     * with the number_unknown string when the extra is absent.
     */
    private var phoneNumber: String = ""
    private var threatLevel: String = "danger"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_overlay)

        phoneNumber = intent.getStringExtra("phone_number") ?: getString(R.string.number_unknown)
        // A missing extra falls back to "danger", so an intent without a level gets the danger
        // texts.
        threatLevel = intent.getStringExtra("threat_level") ?: "danger"

        // This must run after the extras are read, because initViews writes phoneNumber and
        // threatLevel into the views.
        initViews()
    }

    private fun initViews() {
        warningTitle = findViewById(R.id.warningTitle)
        overlaySubtitle = findViewById(R.id.overlaySubtitle)
        phoneNumberText = findViewById(R.id.phoneNumber)
        tipText = findViewById(R.id.tipText)
        adviceText = findViewById(R.id.adviceText)
        reportButton = findViewById(R.id.reportButton)
        incidentButton = findViewById(R.id.incidentButton)
        dismissButton = findViewById(R.id.dismissButton)

        phoneNumberText.text = phoneNumber

        // Set text based on threat level
        when (threatLevel) {
            "danger" -> {
                warningTitle.text = getString(R.string.overlay_danger_title)
                overlaySubtitle.text = getString(R.string.number_reported_fraud)
                adviceText.text = getString(R.string.hang_up_block)
            }
            "suspicious" -> {
                warningTitle.text = getString(R.string.overlay_suspicious_title)
                overlaySubtitle.text = getString(R.string.warning_default_message)
                adviceText.text = getString(R.string.never_share_codes)
            }
            else -> {
                // Any level other than exactly "danger" or "suspicious" lands here. For example,
                // "Danger" does, because the match is case-sensitive.
                warningTitle.text = getString(R.string.overlay_warning_title)
                overlaySubtitle.text = getString(R.string.overlay_default_message)
                adviceText.text = getString(R.string.never_share_codes)
            }
        }

        // The tip text is the same for every threat level.
        tipText.text = getString(R.string.call_received)

        reportButton.setOnClickListener {
            val intent = Intent(this, DeclareActivity::class.java)
            // The number is passed under the same key this screen reads. When no number was given,
            // the fallback text is what gets passed on.
            intent.putExtra("phone_number", phoneNumber)
            startActivity(intent)
            // Finishing after the start means Back from the report screen skips this warning.
            finish()
        }

        incidentButton.setOnClickListener {
            val intent = Intent(this, IncidentActivity::class.java)
            intent.putExtra("phone_number", phoneNumber)
            startActivity(intent)
            finish()
        }

        dismissButton.setOnClickListener {
            // Dismiss only closes the overlay and opens nothing else.
            finish()
        }
    }
}
