/*
 * Shows an email and password form and, once both fields hold text, disables the button, shows a
 * progress label, then after one second opens MainActivity and closes itself. If either field is
 * empty, it shows help text instead.
 */
package com.pelnobex.shield.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.pelnobex.shield.R

class LoginActivity : AppCompatActivity() {

    private lateinit var emailInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var loginButton: Button
    private lateinit var errorText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        emailInput = findViewById(R.id.emailInput)
        passwordInput = findViewById(R.id.passwordInput)
        loginButton = findViewById(R.id.loginButton)
        errorText = findViewById(R.id.errorText)

        loginButton.setOnClickListener {
            // The email is trimmed, so input made only of spaces counts as empty, while the
            // password is taken exactly as typed.
            val email = emailInput.text.toString().trim()
            val password = passwordInput.text.toString()
            if (email.isEmpty() || password.isEmpty()) {
                errorText.text = getString(R.string.login_help)
                errorText.visibility = TextView.VISIBLE
                loginButton.isEnabled = true
                loginButton.text = getString(R.string.btn_login)
            } else {
                // Disabling the button stops further taps from queuing more delayed starts while
                // the first one is pending.
                loginButton.isEnabled = false
                loginButton.text = getString(R.string.logging_in)
                errorText.visibility = TextView.GONE
                // Simulate login success
                loginButton.postDelayed({
                    startActivity(Intent(this, MainActivity::class.java))
                    // Finishing removes this screen from the back stack, so Back from MainActivity
                    // does not return to the form.
                    finish()
                }, 1000)
            }
        }
    }
}
