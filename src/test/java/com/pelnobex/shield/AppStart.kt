package com.pelnobex.shield

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app in its host here, Robolectric (README: mvn -B test -Dtest=AppStart): Robolectric
 * creates PelnobexApp from the manifest, the manifest's launcher activity opens, logs in, syncs
 * from the backend (the stand-in in stubs/ unless -Dpelnobex.api.url names another) and prints
 * what the main screen shows. Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val launcher = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val login = Robolectric.buildActivity(launcher, launch).setup().get()
        println("Ecran de connexion : ${texts(login.window.decorView)}")
        login.findViewById<EditText>(R.id.emailInput).setText("demo@pelnobex.fr")
        login.findViewById<EditText>(R.id.passwordInput).setText("demo")
        login.findViewById<Button>(R.id.loginButton).performClick()
        shadowOf(login.mainLooper).idleFor(Duration.ofSeconds(1))
        val next = shadowOf(login).nextStartedActivity
        val main = Robolectric.buildActivity(Class.forName(next.component!!.className)
            .asSubclass(Activity::class.java), next).setup().get()
        val cacheInfo = main.findViewById<TextView>(R.id.cacheInfo)
        main.findViewById<Button>(R.id.btnSyncNow).performClick()
        waitUntil { cacheInfo.text.contains("cache") }
        println("Ecran principal : ${texts(main.findViewById(R.id.scrollView))}")
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
