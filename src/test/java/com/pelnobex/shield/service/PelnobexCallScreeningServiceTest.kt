package com.pelnobex.shield.service

import android.Manifest
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.telecom.CallScreeningService
import android.telecom.ParcelableCall
import com.android.internal.telecom.ICallScreeningAdapter
import com.android.internal.telecom.ICallScreeningService
import com.pelnobex.shield.Backend
import com.pelnobex.shield.data.BlocklistEntry
import com.pelnobex.shield.data.PrefixEntry
import com.pelnobex.shield.database
import com.pelnobex.shield.io
import com.pelnobex.shield.overlay.WarningOverlayService
import com.pelnobex.shield.waitUntil
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowService
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class PelnobexCallScreeningServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = database()
    private val responses = mutableListOf<CallScreeningService.ParcelableCallResponse>()

    /** Binds the service and hands it a call the way Telecom does. */
    private fun screen(number: String?): ServiceController<PelnobexCallScreeningService> {
        val controller = Robolectric.buildService(PelnobexCallScreeningService::class.java).create()
        val binder = controller.get().onBind(Intent(CallScreeningService.SERVICE_INTERFACE))
        val adapter = object : ICallScreeningAdapter.Stub() {
            override fun onScreeningResponse(id: String, service: ComponentName, response: CallScreeningService.ParcelableCallResponse) {
                responses.add(response)
            }
        }
        val call = ParcelableCall.ParcelableCallBuilder().setId("call-1").setChildCallIds(emptyList()).setConferenceableCallIds(emptyList())
            .setHandle(number?.let { Uri.fromParts("tel", it, null) }).createParcelableCall()
        ICallScreeningService.Stub.asInterface(binder).screenCall(adapter, call)
        waitUntil { responses.isNotEmpty() }
        assertFalse(responses.single().shouldDisallowCall())
        return controller
    }

    /** The warning the service started: number, status, label. */
    private fun warning(): List<String?> {
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        val intent = shadowOf(app).nextStartedService
        assertEquals(WarningOverlayService::class.java.name, intent.component!!.className)
        return listOf("number", "status", "label").map { intent.getStringExtra(it) }
    }

    private fun checkNumber(status: String) = Backend.json("""{"status":"$status","label":"Faux conseiller","source":"COMMUNITY",
        "trust_score":0.9,"action_required":"WARN"}""")

    @Test
    fun unknownLocallyAsksTheServerWithTheHashAndWarns() {
        Backend.serve("/v1/check-number" to { checkNumber("SUSPICIOUS") })
        screen("06 39 98 00 01")
        assertEquals(listOf("06 39 98 00 01", "SUSPICIOUS", "Faux conseiller"), warning())
        val hash = MessageDigest.getInstance("SHA-256").digest("+33639980001".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(hash, Backend.sent("/v1/check-number").single().getString("caller_hash"))
    }

    @Test
    fun localDatabaseThenPrefixesAnswerBeforeTheServer() {
        Backend.serve("/v1/check-number" to { checkNumber("SAFE") })
        io {
            db.blocklistDao().insert(BlocklistEntry("+33612345678", "DANGER", "Faux livreur", "COMMUNITY", 0.9))
            db.prefixDao().insertAll(listOf(PrefixEntry("+33162", "Démarchage", 0)))
        }
        screen("0612345678")
        assertEquals(listOf("0612345678", "DANGER", "Faux livreur"), warning())
        responses.clear()
        screen("+33 1 62 00 00 00")
        assertEquals(listOf("+33 1 62 00 00 00", "DANGER", "Démarchage"), warning())
        assertEquals(0, Backend.sent("/v1/check-number").size)
        // A safe verdict from the server shows nothing.
        responses.clear()
        screen("0700000000")
        waitUntil { Backend.sent("/v1/check-number").isNotEmpty() }
        Thread.sleep(200)
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun serverDownOrAFailedLookupWarnsAsUnknown() {
        Backend.serve("/v1/check-number" to { MockResponse().setResponseCode(500) })
        screen("0700000000")
        assertEquals(listOf("0700000000", "UNKNOWN", "Numéro inconnu"), warning())
        // A lookup that fails outside the server call still warns.
        val sql = db.openHelper.writableDatabase
        io { sql.execSQL("ALTER TABLE prefixes RENAME TO prefixes_away") }
        try {
            responses.clear()
            screen("0700000000")
            assertEquals(listOf("0700000000", "UNKNOWN", "Numéro non vérifié"), warning())
        } finally {
            io { sql.execSQL("ALTER TABLE prefixes_away RENAME TO prefixes") }
        }
    }

    @Test
    fun contactsAndCallsWithoutNumberGetNoWarning() {
        Backend.serve("/v1/check-number" to { checkNumber("DANGER") })
        screen(null)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        Robolectric.buildContentProvider(Contacts::class.java).create(ContactsContract.AUTHORITY)
        responses.clear()
        screen("0612345678")
        Thread.sleep(300)
        assertNull(shadowOf(app).peekNextStartedService())
        assertEquals(0, Backend.sent("/v1/check-number").size)
    }

    @Test
    @Config(shadows = [DestroyableShadow::class])
    fun lookupStillWarnsAfterTheSystemUnbindsTheService() {
        val answer = CountDownLatch(1)
        Backend.serve("/v1/check-number" to { answer.await(); checkNumber("DANGER") })
        val controller = screen("0639980002")
        waitUntil { Backend.requests.any { it.path == "/v1/check-number" } }
        controller.destroy()
        answer.countDown()
        assertEquals(listOf("0639980002", "DANGER", "Faux conseiller"), warning())
    }

    /** Robolectric's own shadow of CallScreeningService cannot run Service.onDestroy; this one can. */
    @Implements(CallScreeningService::class)
    class DestroyableShadow : ShadowService()

    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(ContactsContract.PhoneLookup._ID)).apply { addRow(arrayOf(1)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
