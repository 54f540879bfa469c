package com.pelnobex.shield.overlay

import android.app.Notification
import android.content.Intent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.pelnobex.shield.Backend
import com.pelnobex.shield.R
import com.pelnobex.shield.database
import com.pelnobex.shield.io
import com.pelnobex.shield.ui.OverlayActivity
import com.pelnobex.shield.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WarningOverlayServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))

    private fun intent(status: String?, label: String?) =
        Intent().putExtra("number", "06 12 34 56 78").putExtra("status", status).putExtra("label", label)

    private fun start(status: String?, label: String?): ServiceController<WarningOverlayService> =
        Robolectric.buildService(WarningOverlayService::class.java, intent(status, label)).create().startCommand(0, 1)

    private fun text(id: Int) = windows.views.single().findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = windows.views.single().findViewById<View>(id).performClick()

    @Test
    fun showsTheWarningAndReportStoresSendsAndCloses() {
        val db = database()
        Backend.serve("/v1/report" to { Backend.json("""{"id":1,"number":"+33612345678","report_count":1,"threshold":3,
            "number_added_to_blocklist":false,"current_status":"UNKNOWN"}""") })
        val service = start("DANGER", "Faux conseiller")
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("pelnobex_alerts", notification.channelId)
        assertEquals("Faux conseiller", notification.extras.getString(Notification.EXTRA_TEXT))
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(OverlayActivity::class.java.name, open.component!!.className)
        assertEquals(listOf("06 12 34 56 78", "danger"), listOf(open.getStringExtra("phone_number"), open.getStringExtra("threat_level")))
        assertEquals(listOf("Appel dangereux", "Faux conseiller", "06 12 34 56 78"),
            listOf(R.id.tvWarningTitle, R.id.tvWarningMessage, R.id.tvNumber).map(::text))

        click(R.id.btnReport)
        waitUntil { Backend.sent("/v1/report").isNotEmpty() }
        val stored = io { db.blocklistDao().findByNumber("+33612345678") }!!
        assertEquals(listOf("DANGER", "USER_REPORT"), listOf(stored.status, stored.source))
        assertEquals(app.getString(R.string.overlay_success_title), text(R.id.tvWarningTitle))
        assertEquals("06 12 34 56 78", Backend.sent("/v1/report").single().getString("number"))
        shadowOf(app.mainLooper).idleFor(Duration.ofMillis(1999))
        assertEquals(1, windows.views.size)
        shadowOf(app.mainLooper).idleFor(Duration.ofMillis(1))
        assertTrue(windows.views.isEmpty())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun titleFollowsTheStatusAndAnEmptyLabelGivesTheDefault() {
        val service = start("SUSPICIOUS", "Démarchage")
        assertEquals(app.getString(R.string.overlay_suspicious_title), text(R.id.tvWarningTitle))
        // A second start replaces the window instead of stacking one more.
        service.withIntent(intent(null, null)).startCommand(0, 2)
        assertEquals(app.getString(R.string.overlay_warning_title), text(R.id.tvWarningTitle))
        assertEquals(app.getString(R.string.overlay_default_message), text(R.id.tvWarningMessage))
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals(app.getString(R.string.warning_default_message), notification.extras.getString(Notification.EXTRA_TEXT))
        // The tap carries this call's level, not the earlier call's.
        assertEquals("unknown", shadowOf(notification.contentIntent).savedIntent.getStringExtra("threat_level"))
    }

    @Test
    fun dismissAndTheThirtySecondTimerCloseTheOverlay() {
        val dismissed = start("UNKNOWN", "")
        click(R.id.btnDismiss)
        assertTrue(windows.views.isEmpty())
        assertTrue(shadowOf(dismissed.get()).isStoppedBySelf)

        val ignored = start("UNKNOWN", "")
        shadowOf(app.mainLooper).idleFor(Duration.ofSeconds(20))
        // A second warning gets its full 30 s: the first start's timer no longer closes it.
        ignored.withIntent(intent("DANGER", "")).startCommand(0, 2)
        shadowOf(app.mainLooper).idleFor(Duration.ofSeconds(29))
        assertEquals(1, windows.views.size)
        shadowOf(app.mainLooper).idleFor(Duration.ofSeconds(1))
        assertTrue(windows.views.isEmpty())
        assertTrue(shadowOf(ignored.get()).isStoppedBySelf)
    }
}
