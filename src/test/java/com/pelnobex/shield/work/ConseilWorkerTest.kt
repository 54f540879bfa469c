/*
 * Runs ConseilWorker.doWork directly, without a WorkManager, against a tips endpoint served by
 * Backend. It then inspects the notifications posted on the pelnobex_conseils channel. doWork
 * builds the WorkerParameters by hand and blocks on the suspending call, so each test gets a
 * worker result to compare with Result.success or Result.retry.
 */
package com.pelnobex.shield.work

import android.app.Notification
import android.app.NotificationManager
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.pelnobex.shield.Backend
import com.pelnobex.shield.ui.MainActivity
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class ConseilWorkerTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun doWork(): Result {
        val executor = Executors.newSingleThreadExecutor()
        // Empty input data and tags, attempt count 0, and one background thread. The progress and
        // foreground updaters return futures that never complete, so the worker must not wait on
        // them.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0,
            executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> SettableFuture.create<Void>() }, { _, _, _ -> SettableFuture.create<Void>() })
        return runBlocking { ConseilWorker(app, params).doWork() }
    }

    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.channelId == "pelnobex_conseils" }

    @Test
    fun postsOneOfTheServersTipsOpeningTheMainScreen() {
        val tips = listOf("Raccrochez en cas de doute.", "Rappelez le numéro officiel.")
        // List.toString joins the entries with commas inside brackets, which yields a valid JSON
        // array here since the tips hold no quotes.
        Backend.serve("/v1/tips" to { Backend.json(tips.mapIndexed { i, t -> """{"id":$i,"text":"$t","sort_order":$i}""" }.toString()) })
        assertEquals(Result.success(), doWork())
        val notification = posted().single()
        // The text must be one of the served tips; the test does not pin which one.
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT) in tips)
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun failedFetchAsksForARetryAndPostsNothing() {
        Backend.serve("/v1/tips" to { MockResponse().setResponseCode(500) })
        // A server error yields retry, and nothing is posted on the channel.
        assertEquals(Result.retry(), doWork())
        assertTrue(posted().isEmpty())
    }
}
