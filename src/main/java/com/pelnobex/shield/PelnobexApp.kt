/*
 * Sets up the application at process start. It records itself as the companion's instance, runs
 * the integrity check and publishes only its pass or fail in a flag. It then registers three
 * notification channels and schedules ConseilWorker twice: a unique periodic run every three days
 * and a one-time run two minutes after start. The channels are registered before any worker is
 * queued, and it also supplies WorkManager's configuration.
 */
package com.pelnobex.shield

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.util.Log

import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import com.pelnobex.shield.security.IntegrityChecker
import com.pelnobex.shield.work.ConseilWorker

import java.util.concurrent.TimeUnit

class PelnobexApp : Application(), Configuration.Provider {

    companion object {
        /**
         * Reads true until onCreate stores the check result, and only this class can write it.
         */
        var isIntegrityValid: Boolean = true
            private set
        /**
         * Null until onCreate runs.
         */
        var instance: PelnobexApp? = null
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this

        // Verification d'integrite au demarrage
        val result = IntegrityChecker.checkIntegrity(this)
        // Only the pass or fail is kept; the signature hash is just logged.
        isIntegrityValid = result.isValid
        IntegrityChecker.logIntegrityResult(this)

        if (!result.isValid) {
            Log.w("PelnobexApp", "Integrity check failed! App may have been tampered with.")
        } else {
            Log.i("PelnobexApp", "Integrity check passed. Signature: ${result.signatureHash}")
        }

        // Creation des canaux de notification
        val notificationManager = getSystemService(NotificationManager::class.java)

        // Creating these on every launch is harmless, since for an existing channel ID Android
        // updates only the name and description and keeps the user's importance setting.
        val overlayChannel = NotificationChannel(
            "pelnobex_overlay",
            getString(R.string.channel_overlay_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.channel_overlay_description)
        }

        // Canal de notification High Importance pour les alertes
        val alertsChannel = NotificationChannel(
            "pelnobex_alerts",
            getString(R.string.channel_alerts_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = getString(R.string.channel_alerts_description)
            enableVibration(true)
        }

        // Canal de notification pour les conseils
        val conseilsChannel = NotificationChannel(
            "pelnobex_conseils",
            getString(R.string.channel_conseils_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = getString(R.string.channel_conseils_description)
        }

        notificationManager.createNotificationChannels(listOf(overlayChannel, alertsChannel, conseilsChannel))

        // WorkManager - Worker periodique de conseils (tous les 3 jours)
        val workManager = WorkManager.getInstance(this)
        val periodicWork = PeriodicWorkRequestBuilder<ConseilWorker>(3, TimeUnit.DAYS)
            .build()
        // With KEEP, an existing periodic job of this name stays and the new request is dropped,
        // so restarts don't reset the three-day schedule.
        workManager.enqueueUniquePeriodicWork(
            "pelnobex-conseil-periodic",
            ExistingPeriodicWorkPolicy.KEEP,
            periodicWork
        )

        // Execution unique du worker de conseils apres 2 minutes
        val oneTimeWork = OneTimeWorkRequestBuilder<ConseilWorker>()
            .setInitialDelay(2, TimeUnit.MINUTES)
            .build()
        // This enqueue is not unique, so each process start queues another run two minutes later.
        workManager.enqueue(oneTimeWork)
    }

    // WorkManager initialises itself from this on first use: the manifest declares no startup
    // provider.
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
