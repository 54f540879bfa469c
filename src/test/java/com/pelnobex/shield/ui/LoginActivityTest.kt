/*
 * Checks LoginActivity's form handling. A filled form disables the button, shows a progress label
 * and opens MainActivity after exactly one second. A blank email or an empty password shows the
 * help text and starts nothing. The activity and its views are built per test instance, and submit
 * types both fields before clicking.
 */
package com.pelnobex.shield.ui

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.pelnobex.shield.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    private val button = login.findViewById<Button>(R.id.loginButton)
    private val error = login.findViewById<TextView>(R.id.errorText)

    private fun submit(email: String, password: String) {
        login.findViewById<EditText>(R.id.emailInput).setText(email)
        login.findViewById<EditText>(R.id.passwordInput).setText(password)
        button.performClick()
    }

    @Test
    fun filledFormDisablesTheButtonAndOpensMainAfterOneSecond() {
        // Surrounding spaces in the email still count as a filled field.
        submit(" demo@pelnobex.fr ", "secret")
        assertFalse(button.isEnabled)
        assertEquals("Connexion…", button.text)
        assertEquals(View.GONE, error.visibility)
        // Idling 999 ms then 1 ms pins the delay at exactly 1000 ms: nothing has started at 999,
        // and MainActivity has at 1000.
        shadowOf(login.mainLooper).idleFor(Duration.ofMillis(999))
        assertNull(shadowOf(login).peekNextStartedActivity())
        shadowOf(login.mainLooper).idleFor(Duration.ofMillis(1))
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(login.isFinishing)
    }

    @Test
    fun emptyEmailOrPasswordShowsTheHelp() {
        // An email of only spaces counts as empty, like an empty password.
        for ((email, password) in listOf("   " to "secret", "demo@pelnobex.fr" to "")) {
            submit(email, password)
            assertEquals(View.VISIBLE, error.visibility)
            assertEquals(login.getString(R.string.login_help), error.text)
            assertTrue(button.isEnabled)
        }
        // Two seconds of idling, past the one-second delay, confirm the refused submissions queued
        // no navigation.
        shadowOf(login.mainLooper).idleFor(Duration.ofSeconds(2))
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
