package com.pelnobex.shield.api

import com.pelnobex.shield.Backend
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PelnobexApiClientTest {
    private val moshi = Moshi.Builder().build()
    private val lesson = """{"id":1,"title":"T","summary":"S","body":"B","video_url":"","media_kind":"text",
        "animation_url":"","clip_url":"","threat_tag":"BANK","sort_order":1}"""

    @Test
    fun apiCallsTheFiveEndpointsAndReadsTheirAnswers() = runBlocking {
        Backend.serve(
            "/v1/check-number" to { Backend.json("""{"status":"DANGER","label":"L","source":"S","trust_score":1,"action_required":"BLOCK","extra":[1]}""") },
            "/v1/report" to { Backend.json("""{"id":7,"number":"+33612345678","report_count":3,"threshold":3,"number_added_to_blocklist":true,"current_status":"SUSPICIOUS"}""") },
            "/v1/sync" to { Backend.json("""{"generated_at":"g","count":0,"total":0,"page":1,"page_size":4,"has_more":false,"numbers":[]}""") },
            "/v1/tips" to { Backend.json("""[{"id":1,"text":"Raccrochez","sort_order":1}]""") },
            "/v1/lessons" to { Backend.json("[$lesson]") })
        val api = PelnobexApiClient.api
        assertEquals(CheckNumberResponse("DANGER", "L", "S", 1.0, "BLOCK"), api.checkNumber(CheckNumberRequest("abc")))
        val check = Backend.sent("/v1/check-number").single()
        assertEquals(listOf("abc", "FR"), listOf(check.getString("caller_hash"), check.getString("user_region")))
        assertTrue(api.reportNumber(ReportRequest("+33612345678", "2026-12-01T10:00:00Z")).numberAddedToBlocklist)
        assertEquals("", Backend.sent("/v1/report").single().getString("reporter_note"))
        assertNull(api.syncBlocklist().prefixes)
        assertTrue(Backend.requests.any { it.path == "/v1/sync?page=1" })
        assertEquals("Raccrochez", api.getTips().single().text)
        assertEquals("BANK", api.getLessons().single().threatTag)
    }

    @Test
    fun adaptersFillDefaults() {
        val check = moshi.adapter(CheckNumberRequest::class.java).fromJson("""{"caller_hash":"h"}""")!!
        assertEquals(CheckNumberRequest("h", "FR", null), check)
        assertEquals(ReportRequest("n", "t", "x", "FR"),
            moshi.adapter(ReportRequest::class.java).fromJson("""{"number":"n","received_at":"t","reporter_note":"x"}"""))
        val sync = """{"generated_at":"g","count":1,"total":1,"page":1,"page_size":4,"has_more":false,
            "numbers":[{"id":1,"number":"+33612345678","status":"DANGER","label":"L","source":"S","trust_score":3,"created_at":"c"}]"""
        val adapter = moshi.adapter(SyncResponse::class.java)
        assertNull(adapter.fromJson("$sync}")!!.prefixes)
        assertEquals(listOf(PrefixApiEntry("+33162", "D")), adapter.fromJson("""$sync,"prefixes":[{"prefix":"+33162","label":"D"}]}""")!!.prefixes)
        assertEquals(3.0, adapter.fromJson("$sync}")!!.numbers.single().trustScore, 0.0)
        assertFalse(adapter.fromJson("""$sync,"prefixes":null}""")!!.hasMore)
    }

    @Test
    fun adaptersRejectMissingOrNullRequiredFields() {
        val bad = listOf(
            CheckNumberRequest::class.java to """{"caller_hash":"h","user_region":null}""",
            CheckNumberResponse::class.java to """{"status":"S","label":"L","source":"S","trust_score":1}""",
            ReportRequest::class.java to """{"number":"n"}""",
            ReportResponse::class.java to """{"id":1,"number":"n","report_count":1,"threshold":3,"number_added_to_blocklist":null,"current_status":"S"}""",
            SyncResponse::class.java to """{"generated_at":"g","count":0,"total":0,"page":1,"page_size":4,"numbers":[]}""",
            NumberEntry::class.java to """{"id":1,"number":"n","status":"S","label":"L","source":"S","trust_score":1}""",
            PrefixApiEntry::class.java to """{"prefix":null,"label":"L"}""",
            TipResponse::class.java to """{"id":1,"sort_order":1}""",
            LessonResponse::class.java to lesson.replace(""""clip_url":"",""", ""))
        for ((type, json) in bad) {
            val error = assertThrows(JsonDataException::class.java) { moshi.adapter(type).fromJson(json) }
            assertTrue(error.message!!, error.message!!.contains(Regex("user_region|action_required|received_at|number_added_to_blocklist|has_more|created_at|prefix|text|clip_url")))
        }
    }
}
