/*
 * Runs four self-checks on the running app (package name, signing-certificate hash, install source
 * and debuggable flag) and records each as a CheckDetail inside one IntegrityResult.
 * checkIntegrity calls the private checks in a fixed order. Only the package-name, signature and,
 * for release builds, debuggable outcomes count towards isValid; the installer outcome is reported
 * but never changes it. isDebugBuild's package-suffix test drives both the debuggable check and
 * whether its failure counts. No state is kept between calls, so every public entry point reruns
 * all checks.
 */
package com.pelnobex.shield.security

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import android.util.Log
import java.security.MessageDigest

object IntegrityChecker {
    private const val TAG = "IntegrityChecker"
    
    // Expected package names
    private const val EXPECTED_PACKAGE_NAME = "com.pelnobex.shield"
    private const val EXPECTED_DEBUG_PACKAGE_NAME = "com.pelnobex.shield.debug"
    
    // SHA-256 hashes (Base64) of accepted release signing certificates
    private val VALID_SIGNATURE_HASHES = setOf(
        "K3KoWFNBCi35/sjritcxSWr5K86GnY9G9WYB1SoBePI="
    )

    /**
     * signatureHash is fetched by a second call to getSignatureHash, so it is null whenever the
     * certificate could not be read.
     */
    data class IntegrityResult(
        val isValid: Boolean,
        val checks: List<CheckDetail>,
        val signatureHash: String?
    )

    /**
     * expected and actual are display strings for logging; no code compares them.
     */
    data class CheckDetail(
        val name: String,
        val passed: Boolean,
        val expected: String,
        val actual: String
    )

    /**
     * Performs all integrity checks and returns the result.
     */
    fun checkIntegrity(context: Context): IntegrityResult {
        val checks = mutableListOf<CheckDetail>()
        
        // Check 1: Package name
        val packageNameCheck = checkPackageName(context)
        checks.add(packageNameCheck)
        // allValid starts from the package-name outcome, and later checks can only lower it to
        // false.
        var allValid = packageNameCheck.passed
        
        // Check 2: Signature hash
        val signatureCheck = checkSignature(context)
        checks.add(signatureCheck)
        allValid = allValid && signatureCheck.passed
        
        // Check 3: Installer source
        val installerCheck = checkInstaller(context)
        // The installer result is only recorded, so an unknown store still leaves isValid true.
        checks.add(installerCheck)
        
        // Check 4: Debuggable flag (allow in debug builds)
        val debuggableCheck = checkDebuggable(context)
        checks.add(debuggableCheck)
        // Only fail if we're in release mode but debuggable is true
        if (!isDebugBuild(context) && !debuggableCheck.passed) {
            allValid = false
        }
        
        return IntegrityResult(
            isValid = allValid,
            checks = checks,
            signatureHash = getSignatureHash(context)
        )
    }

    /**
     * Verify that the package name matches expected value.
     */
    private fun checkPackageName(context: Context): CheckDetail {
        val actualPackageName = context.packageName
        
        // Matching is exact, so another suffix such as ".beta" fails.
        return CheckDetail(
            name = "Package Name",
            passed = actualPackageName == EXPECTED_PACKAGE_NAME || actualPackageName == EXPECTED_DEBUG_PACKAGE_NAME,
            expected = "$EXPECTED_PACKAGE_NAME or $EXPECTED_DEBUG_PACKAGE_NAME",
            actual = actualPackageName
        )
    }

    /**
     * Verify that the app signature matches expected certificate.
     */
    private fun checkSignature(context: Context): CheckDetail {
        val hash = getSignatureHash(context)
        
        // Null covers both unreadable package info and an empty or missing signer list.
        if (hash == null) {
            return CheckDetail(
                name = "Signature",
                passed = false,
                expected = "Valid signature",
                actual = "No signature found"
            )
        }
        
        // Debug and release builds alike must match a configured hash (or any signature is accepted while the placeholder is configured)
        val isValid = VALID_SIGNATURE_HASHES.contains(hash) || VALID_SIGNATURE_HASHES.contains("REPLACE_WITH_ACTUAL_RELEASE_SIGNATURE_HASH")
        
        // The check passes when the hash equals one of the Base64 strings in
        // VALID_SIGNATURE_HASHES, or when that set holds the literal entry tested just above. With
        // the set shown, only an exact, case-sensitive match passes.
        return CheckDetail(
            name = "Signature",
            passed = isValid,
            expected = "Known signature hash",
            actual = hash
        )
    }

    /**
     * Check if app was installed from an expected source.
     */
    private fun checkInstaller(context: Context): CheckDetail {
        val packageManager = context.packageManager
        // API 30 and later read the installer from InstallSourceInfo; older releases use
        // getInstallerPackageName.
        val installerPackageName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            packageManager.getInstallerPackageName(context.packageName)
        }
        
        // Known valid installers (Play Store, Amazon, etc.)
        val knownInstallers = setOf(
            "com.android.vending",      // Google Play
            "com.google.android.feedback", // Play Store services
            "com.amazon.venezia",       // Amazon
            "com.sec.android.app.samsungapps", // Samsung
            null // Direct install (adb install - valid for development)
        )
        
        // A null installer, meaning none was recorded, passes. Any non-null package outside the
        // set fails.
        val isValidInstaller = installerPackageName in knownInstallers || installerPackageName == null
        
        return CheckDetail(
            name = "Installer",
            passed = isValidInstaller,
            expected = "Known app store or sideload",
            actual = installerPackageName ?: "sideloaded (adb/manual)"
        )
    }

    /**
     * Check if the app is debuggable (should be false for release builds).
     */
    private fun checkDebuggable(context: Context): CheckDetail {
        // Tests the FLAG_DEBUGGABLE bit in the flags actually applied to the installed app.
        val isDebuggable = (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        val isDebugBuild = isDebugBuild(context)
        
        // For debug builds, debuggable=true is expected
        // For release builds, debuggable must be false
        val isExpected = isDebuggable == isDebugBuild
        
        // The check passes only when the flag agrees with the build kind. A release package with
        // debuggable=true gives isExpected=false.
        return CheckDetail(
            name = "Debuggable",
            passed = isExpected,
            expected = if (isDebugBuild) "true (debug build)" else "false (release build)",
            actual = isDebuggable.toString()
        )
    }

    /**
     * Get SHA-256 hash of the app's signing certificate.
     */
    fun getSignatureHash(context: Context): String? {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_SIGNING_CERTIFICATES
            )
            
            val signingInfo = packageInfo.signingInfo
            // A missing signingInfo returns null, which checkSignature reports as "No signature
            // found".
            val signatures = signingInfo?.apkContentsSigners ?: return null
            
            if (signatures.isEmpty()) return null
            
            // Only the first signer is hashed, so extra signers never affect the result.
            val signature = signatures[0]
            val digest = MessageDigest.getInstance("SHA-256")
            // SHA-256 of the encoded certificate gives 32 bytes, which NO_WRAP Base64 turns into a
            // 44-character string with no newline, matching the form of the stored hashes.
            val hash = digest.digest(signature.toByteArray())
            
            Base64.encodeToString(hash, Base64.NO_WRAP)
        } catch (e: Exception) {
            // Every exception becomes null, which checkSignature counts as a failure.
            Log.e(TAG, "Failed to get signature hash", e)
            null
        }
    }

    /**
     * Check if this is a debug build based on package name.
     */
    private fun isDebugBuild(context: Context): Boolean {
        // The debug build is decided only by the package suffix, not by the debuggable flag.
        return context.packageName.endsWith(".debug")
    }

    /**
     * Quick check if integrity is valid.
     */
    fun isIntegrityValid(context: Context): Boolean {
        // Reruns every check and discards the details.
        return checkIntegrity(context).isValid
    }

    /**
     * Log integrity check results.
     */
    fun logIntegrityResult(context: Context) {
        // Runs a fresh check and writes every line at debug level, including the signature hash.
        val result = checkIntegrity(context)
        Log.d(TAG, "=== Integrity Check Result ===")
        Log.d(TAG, "Valid: ${result.isValid}")
        Log.d(TAG, "Signature Hash: ${result.signatureHash}")
        result.checks.forEach { check ->
            val status = if (check.passed) "PASS" else "FAIL"
            Log.d(TAG, "[$status] ${check.name}: expected=${check.expected}, actual=${check.actual}")
        }
        Log.d(TAG, "==============================")
    }
}
