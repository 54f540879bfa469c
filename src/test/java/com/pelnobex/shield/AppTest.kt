package com.pelnobex.shield

import android.app.NotificationManager
import android.content.ContextWrapper
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.pelnobex.shield.security.IntegrityChecker
import com.pelnobex.shield.work.ConseilWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun startCreatesChannelsAndEnqueuesTheTipsWork() {
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels
        assertEquals(setOf("pelnobex_overlay", "pelnobex_alerts", "pelnobex_conseils"), channels.map { it.id }.toSet())

        // The WorkManager singleton outlives one test in the sandbox: counts are taken relative.
        val workManager = WorkManager.getInstance(app)
        val specs = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao()
        val periodic = workManager.getWorkInfosForUniqueWork("pelnobex-conseil-periodic").get().single()
        assertEquals(TimeUnit.DAYS.toMillis(3), io { specs.getWorkSpec(periodic.id.toString())!!.intervalDuration })
        val oneTime = { workManager.getWorkInfosByTag(ConseilWorker::class.java.name).get().filter { it.id != periodic.id } }
        val before = oneTime().map { it.id }
        // A second start keeps the periodic work as it is and queues one more delayed run.
        app.onCreate()
        assertEquals(periodic.id, workManager.getWorkInfosForUniqueWork("pelnobex-conseil-periodic").get().single().id)
        val added = oneTime().filter { it.id !in before }.single()
        assertEquals(TimeUnit.MINUTES.toMillis(2), io { specs.getWorkSpec(added.id.toString())!!.initialDelay })
    }

    @Test
    fun integrityCheckFailsOnTheUnsignedHostAndIsOnlyLogged() {
        // Under Robolectric the app has no signing certificate; the start carried on all the same.
        assertFalse(PelnobexApp.isIntegrityValid)
        val result = IntegrityChecker.checkIntegrity(app)
        assertFalse(result.isValid)
        assertEquals(listOf("Package Name" to true, "Signature" to false, "Installer" to true, "Debuggable" to true),
            result.checks.map { it.name to it.passed })
        assertEquals("sideloaded (adb/manual)", result.checks[2].actual)
        assertNull(IntegrityChecker.getSignatureHash(app))
        assertFalse(IntegrityChecker.isIntegrityValid(app))
        IntegrityChecker.logIntegrityResult(app)
    }

    @Test
    fun aDebugPackageNameDoesNotPassAnUnknownCertificate() {
        val debug = object : ContextWrapper(app) { override fun getPackageName() = "com.pelnobex.shield.debug" }
        val signing = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0102"))) }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = debug.packageName; signingInfo = signing })
        shadowOf(app.packageManager).setInstallSourceInfo(debug.packageName, null, null)
        val result = IntegrityChecker.checkIntegrity(debug)
        assertEquals("Signature" to false, result.checks[1].let { it.name to it.passed })
        assertFalse(result.isValid)
    }
}
