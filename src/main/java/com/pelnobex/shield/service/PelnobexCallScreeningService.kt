/*
 * Screens incoming calls without holding them: it answers the system at once with a default
 * response that lets the call ring, then decides in a background coroutine whether to warn the
 * user. The checks run in a fixed order. Contacts come first, then the local blocklist by exact
 * normalised number, then stored prefixes, then a remote API that receives only a hash. A contact
 * match ends the work. An UNKNOWN, SUSPICIOUS or DANGER verdict starts a separate overlay service
 * with the number, status and label.
 */
package com.pelnobex.shield.service

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.CallScreeningService
import android.util.Log
import androidx.core.content.ContextCompat
import com.pelnobex.shield.api.CheckNumberRequest
import com.pelnobex.shield.api.PelnobexApiClient
import com.pelnobex.shield.data.BlocklistDatabase
import com.pelnobex.shield.overlay.WarningOverlayService
import java.security.MessageDigest
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PelnobexCallScreeningService : CallScreeningService() {

    /**
     * SupervisorJob keeps one failed screening coroutine from cancelling the scope for later
     * calls. IO suits the contacts, database and network work. It is not cancelled in onDestroy:
     * the system unbinds the service right after the response, and a lookup in flight must still
     * finish and show its warning.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Lazy, so the database is first opened inside the background lookup on the IO dispatcher, not
     * on the thread that calls onScreenCall.
     */
    private val database by lazy { BlocklistDatabase.getInstance(applicationContext) }

    companion object {
        private const val TAG = "PelnobexCallScreening"
    }

    override fun onScreenCall(callDetails: Call.Details) {
        val phoneNumber = callDetails.handle?.schemeSpecificPart

        // With no handle there is nothing to look up, so the call gets the default response and no
        // overlay is shown.
        if (phoneNumber == null) {
            Log.d(TAG, "No phone number available")
            respondToCall(callDetails, CallResponse.Builder().build())
            return
        }
        
        Log.d(TAG, "Screening call from: $phoneNumber")
        
        // Always respond first, letting the call through
        val response = CallResponse.Builder().build()
        // The response goes out before any lookup, so the system never waits on contacts, disk or
        // network. The verdict can only change the overlay, never the call.
        respondToCall(callDetails, response)
        
        // Then show overlay for non-whitelisted numbers
        scope.launch {
            try {
                // Contacts are searched with the raw number, not the normalised form; PhoneLookup
                // does its own number matching.
                val inContacts = isNumberInContacts(phoneNumber)
                Log.d(TAG, "Is in contacts: $inContacts")
                
                if (inContacts) {
                    Log.d(TAG, "Number in contacts, no overlay needed")
                    return@launch
                }
                
                // Check the number (local DB first, then API)
                val result = checkNumber(phoneNumber)
                Log.d(TAG, "Check result: ${result.status}")
                
                // Show overlay for UNKNOWN, SUSPICIOUS, DANGER
                when (result.status) {
                    "UNKNOWN", "SUSPICIOUS", "DANGER" -> {
                        // Any other status string shows nothing, and the match is exact and
                        // case-sensitive.
                        showWarningOverlay(phoneNumber, result)
                    }
                }
            } catch (e: Exception) {
                // API failures are already absorbed in checkNumber, so this mostly catches
                // contacts or database errors; the user is still warned.
                Log.e(TAG, "Error screening call", e)
                // Show overlay with warning on error
                showWarningOverlay(phoneNumber, CheckResult("UNKNOWN", "Numéro non vérifié", "ERROR", 0.0))
            }
        }
    }

    /**
     * Returns the first hit in order. A local blocklist entry wins over a prefix match, even when
     * its status is milder.
     */
    private suspend fun checkNumber(phoneNumber: String): CheckResult {
        // 1. Check local database first
        val normalized = normalizeNumber(phoneNumber)
        val localEntry = database.blocklistDao().findByNumber(normalized)
        
        if (localEntry != null) {
            Log.d(TAG, "Found in local DB: ${localEntry.status}")
            return CheckResult(
                status = localEntry.status,
                label = localEntry.label,
                source = localEntry.source,
                trustScore = localEntry.trustScore
            )
        }
        
        // 2. Check prefixes (known marketing prefixes)
        val prefixes = database.prefixDao().getAll()
        // Prefixes are compared with the normalised number and the first match in DAO order wins.
        // Stored prefixes therefore need the + form; for example, "+339" matches "+33912345678".
        for (prefix in prefixes) {
            if (normalized.startsWith(prefix.prefix)) {
                Log.d(TAG, "Matched prefix: ${prefix.prefix}")
                return CheckResult(
                    status = "DANGER",
                    label = prefix.label,
                    source = "ARCEP_DEMARCHAGE",
                    trustScore = 0.95
                )
            }
        }
        
        // 3. Try API (optional, might fail)
        try {
            // Only the SHA-256 of the normalised number leaves the phone.
            val hash = MessageDigest.getInstance("SHA-256").digest(normalized.toByteArray())
            // Each digest byte becomes two lowercase hex digits (negative bytes are formatted
            // unsigned), which gives a 64-character string.
            val request = CheckNumberRequest(
                callerHash = hash.joinToString("") { "%02x".format(it) },
                timestamp = Instant.now().toString()
            )
            val response = PelnobexApiClient.api.checkNumber(request)
            Log.d(TAG, "API response: ${response.status}")
            return CheckResult(
                status = response.status,
                label = response.label,
                source = response.source,
                trustScore = response.trustScore
            )
        } catch (e: Exception) {
            // A failure falls through to the UNKNOWN default below, so being offline still
            // produces a warning.
            Log.e(TAG, "API call failed: ${e.message}")
        }
        
        // 4. Default: UNKNOWN (show warning to be safe)
        return CheckResult(
            status = "UNKNOWN",
            label = "Numéro inconnu",
            source = "OFFLINE",
            trustScore = 0.0
        )
    }

    /**
     * Worked example: "06 12 34 56 78" filters to "0612345678", which becomes "+33612345678".
     * "0044…" becomes "+44…", and "612345678" becomes "+612345678". The "00" branch must come
     * before the "0" branch. A '+' in the middle of the number is kept.
     */
    private fun normalizeNumber(number: String): String {
        // Remove spaces, dashes, parentheses
        val cleaned = number.filter { it.isDigit() || it == '+' }
        
        // Ensure it starts with +
        return when {
            cleaned.startsWith("+") -> cleaned
            cleaned.startsWith("00") -> "+" + cleaned.drop(2)
            cleaned.startsWith("0") -> "+33" + cleaned.drop(1)
            else -> "+$cleaned"
        }
    }

    private fun isNumberInContacts(phoneNumber: String): Boolean {
        // Check READ_CONTACTS permission first
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) 
            != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "No contacts permission")
            // Without the permission, every number counts as not in contacts, so saved contacts
            // also get warnings.
            return false
        }
        
        // The number is URI-encoded so that '+' and similar characters stay in the path segment.
        val uri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(phoneNumber)
        )
        
        var cursor: Cursor? = null
        return try {
            cursor = contentResolver.query(
                uri,
                arrayOf(ContactsContract.PhoneLookup._ID),
                null,
                null,
                null
            )
            // Any returned row means a known contact. A null cursor counts as not found.
            cursor != null && cursor.count > 0
        } catch (e: Exception) {
            Log.e(TAG, "Error checking contacts", e)
            false
        } finally {
            cursor?.close()
        }
    }

    private fun showWarningOverlay(phoneNumber: String, result: CheckResult) {
        Log.d(TAG, "Showing overlay for $phoneNumber with status ${result.status}")
        
        val intent = Intent(this, WarningOverlayService::class.java).apply {
            putExtra("number", phoneNumber)
            putExtra("status", result.status)
            putExtra("label", result.label)
        }
        // Only the number, status and label are passed on; source and trustScore stay in this
        // service.
        startForegroundService(intent)
    }

    /**
     * Carries one verdict from any source. trustScore is 0.0 for both fallbacks and 0.95 for a
     * prefix match.
     */
    data class CheckResult(
        val status: String,
        val label: String,
        val source: String,
        val trustScore: Double
    )
}
