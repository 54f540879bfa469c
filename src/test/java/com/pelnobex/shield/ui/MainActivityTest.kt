/*
 * Exercises MainActivity's home tab, its activation buttons, its bottom navigation and its
 * blocklist sync against Backend. Role and overlay states are changed through Robolectric shadows
 * and picked up on a pause and resume cycle. Sync results are read both from the cacheInfo text
 * and from the database DAOs through io. JUnit builds a new instance per test, so each test gets a
 * fresh activity, and the controller is kept so tests can pause and resume it.
 */
package com.pelnobex.shield.ui

import android.Manifest
import android.app.role.RoleManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelnobex.shield.Backend
import com.pelnobex.shield.R
import com.pelnobex.shield.database
import com.pelnobex.shield.io
import com.pelnobex.shield.ui.academy.AcademyActivity
import com.pelnobex.shield.waitUntil
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val db = database()
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val main = controller.get()

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
    /**
     * Reads the status colour from the view's background, which must be a ColorDrawable or the
     * cast fails.
     */
    private fun color(id: Int) = (main.findViewById<View>(id).background as ColorDrawable).color
    private fun click(id: Int) = main.findViewById<View>(id).performClick()

    @Test
    fun homeShowsStatusAcronymCacheAndAsksForPermissions() {
        assertEquals("Désactivé", text(R.id.textRoleStatus))
        assertEquals(ContextCompat.getColor(main, R.color.danger), color(R.id.textOverlayStatus))
        assertEquals("Activer", text(R.id.btnActivateOverlay))
        assertEquals("PELNOBEX", text(R.id.textUserStatus))
        // The cache count is awaited with waitUntil rather than read at once.
        waitUntil { text(R.id.cacheInfo) == "0 numéros en cache" }

        val acronym = main.findViewById<TextView>(R.id.textPelnobexAcronym).text as Spanned
        assertEquals("Sensibilisation, Prévention, Assistance, Réaction, Offensive", acronym.toString())
        val bold = acronym.getSpans(0, acronym.length, StyleSpan::class.java)
        // Worked positions: Sensibilisation is 15 letters, so a comma and space put Prévention at
        // 17. Then 17+10+2 gives 29 for Assistance, 29+10+2 gives 41 for Réaction, and 41+8+2
        // gives 51 for Offensive.
        assertEquals(listOf(0, 17, 29, 41, 51), bold.map { acronym.getSpanStart(it) })
        // Each bold span covers only the first letter of its word.
        assertTrue(bold.all { acronym.getSpanEnd(it) == acronym.getSpanStart(it) + 1 })
        assertEquals(5, acronym.getSpans(0, acronym.length, ForegroundColorSpan::class.java).size)

        // Only the last permission request is read, and containsAll lets it ask for more than
        // these five.
        val asked = shadowOf(main).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_CONTACTS, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.POST_NOTIFICATIONS)))
    }

    @Test
    fun statusFollowsRoleAndOverlayOnResumeAndActivateOpensTheirScreens() {
        val roles = shadowOf(main.getSystemService(RoleManager::class.java))
        // Registers the call screening role as available in the shadow RoleManager before the
        // button is clicked.
        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
        click(R.id.btnActivateRole)
        assertEquals(RoleManager.ROLE_CALL_SCREENING,
            shadowOf(main).nextStartedActivityForResult.intent.getStringExtra(Intent.EXTRA_ROLE_NAME))
        click(R.id.btnActivateOverlay)
        val overlay = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        // The overlay settings screen is aimed at this app through a package: URI.
        assertEquals("package:com.pelnobex.shield", overlay.dataString)

        ShadowSettings.setCanDrawOverlays(true)
        // Statuses are refreshed on resume, so each state change is followed by a pause and
        // resume. Overlay alone gives Overlay actif, role and overlay give Protection active, role
        // alone gives Filtrage actif, and neither gives PELNOBEX as in the first test.
        controller.pause().resume()
        assertEquals("Overlay actif", text(R.id.textUserStatus))
        assertEquals("Activé", text(R.id.textOverlayStatus))
        assertEquals(ContextCompat.getColor(main, R.color.success), color(R.id.textOverlayStatus))
        assertEquals("Désactiver", text(R.id.btnActivateOverlay))
        roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        controller.pause().resume()
        assertEquals("Protection active", text(R.id.textUserStatus))
        assertEquals("Activé", text(R.id.textRoleStatus))
        ShadowSettings.setCanDrawOverlays(false)
        controller.pause().resume()
        assertEquals("Filtrage actif", text(R.id.textUserStatus))
        // With the role held, the button leads to the default-apps settings instead.
        click(R.id.btnActivateRole)
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun bottomNavigationSwitchesTabs() {
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)
        // Lists which of the three tab views are visible, so each check also proves the other two
        // are hidden.
        val visible = { listOf(R.id.scrollView, R.id.academyView, R.id.conseilsView).filter { main.findViewById<View>(it).visibility == View.VISIBLE } }
        nav.selectedItemId = R.id.nav_conseils
        assertEquals(listOf(R.id.conseilsView), visible())
        // The advice tab's list holds five items.
        assertEquals(5, main.findViewById<RecyclerView>(R.id.conseilsRecycler).adapter!!.itemCount)
        // Academy opens its own screen and the shown tab stays selected.
        nav.selectedItemId = R.id.nav_academy
        assertEquals(AcademyActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Selecting Academy starts AcademyActivity instead of switching views, and the selection
        // stays on the advice tab.
        assertEquals(R.id.nav_conseils, nav.selectedItemId)
        assertEquals(listOf(R.id.conseilsView), visible())
        nav.selectedItemId = R.id.nav_home
        assertEquals(listOf(R.id.scrollView), visible())
    }

    @Test
    fun syncPagesThroughTheBlocklistAndStoresNumbersAndPrefixes() {
        // Page 1 reports has_more true, so sync goes on to page 2. Together the pages give three
        // numbers, plus the two prefixes sent with page 1.
        Backend.serve(
            "/v1/sync?page=1" to { Backend.json(page(1, true, """[{"prefix":"+33162","label":"Démarchage"},{"prefix":"+33163","label":"Démarchage"}]""", "+33639980001", "+33639980002")) },
            "/v1/sync?page=2" to { Backend.json(page(2, false, null, "+33639980003")) })
        click(R.id.btnSyncNow)
        // Waits for the préfixes suffix, since before the sync the text already reads 0 numéros en
        // cache.
        waitUntil { text(R.id.cacheInfo).endsWith("préfixes") }
        assertEquals("3 numéros en cache + 2 préfixes", text(R.id.cacheInfo))
        // Each number keeps the status sent by the server.
        assertEquals("DANGER", io { db.blocklistDao().findByNumber("+33639980003") }!!.status)
        assertEquals(listOf("+33162", "+33163"), io { db.prefixDao().getAll() }.map { it.prefix }.sorted())

        // An empty prefix list on page 1 leaves the stored prefixes in place.
        Backend.serve("/v1/sync?page=1" to { Backend.json(page(1, false, "[]", "+33639980004")) })
        click(R.id.btnSyncNow)
        // Numbers accumulate across syncs: the 3 earlier ones plus +33639980004 give 4. The text
        // has no prefix part after this sync, although two prefixes remain stored.
        waitUntil { text(R.id.cacheInfo) == "4 numéros en cache" }
        assertEquals(2, io { db.prefixDao().getAll() }.size)

        Backend.serve("/v1/sync" to { MockResponse().setResponseCode(500) })
        click(R.id.btnSyncNow)
        waitUntil { text(R.id.cacheInfo).startsWith("Erreur") }
        // The error text keeps the cached count, still 4 from the previous sync.
        assertEquals("Erreur: HTTP 500 Server Error (cache: 4)", text(R.id.cacheInfo))
    }

    @Test
    fun declareLastCallOpensDeclareWithAFreeNumberField() {
        // The last-call entry opens DeclareActivity; building it from that same intent shows the
        // number field left editable.
        click(R.id.lastCallDeclare)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(DeclareActivity::class.java.name, next.component!!.className)
        val declare = Robolectric.buildActivity(DeclareActivity::class.java, next).setup().get()
        assertTrue(declare.findViewById<View>(R.id.phoneNumberInput).isEnabled)
    }

    /**
     * Builds one sync page as JSON. A null prefixes argument omits the key entirely, unlike an
     * explicit empty list. The total is fixed at 3 while count follows the numbers given, and ids
     * restart at 0 on every page.
     */
    private fun page(page: Int, hasMore: Boolean, prefixes: String?, vararg numbers: String) = """{"generated_at":"2026-12-01T00:00:00Z",
        "count":${numbers.size},"total":3,"page":$page,"page_size":2,"has_more":$hasMore,
        "numbers":[${numbers.mapIndexed { i, n -> """{"id":$i,"number":"$n","status":"DANGER","label":"Arnaque","source":"COMMUNITY","trust_score":0.9,"created_at":"2026-11-02"}""" }.joinToString(",")}]
        ${if (prefixes != null) ""","prefixes":$prefixes""" else ""}}"""
}
