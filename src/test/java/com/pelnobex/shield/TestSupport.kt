package com.pelnobex.shield

import android.os.Looper
import android.view.View
import com.pelnobex.shield.data.BlocklistDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The tests' own backend: one MockWebServer for the sandbox, since PelnobexApiClient reads its
 * base URL once, and the tips work may reach it as soon as the app starts. [BackendSetup] starts
 * it before the app unless pelnobex.api.url names another backend. Each test sets the answers per
 * path with [serve].
 */
object Backend {
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer().also {
        it.start()
        System.setProperty("pelnobex.api.url", it.url("/").toString())
    }

    /** Answers each request with the first route whose path prefix matches, else 404. */
    fun serve(vararg routes: Pair<String, () -> MockResponse>) {
        requests.clear()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                val route = routes.firstOrNull { request.path!!.startsWith(it.first) }
                return route?.second?.invoke() ?: MockResponse().setResponseCode(404)
            }
        }
    }

    fun start() = Unit

    /** The JSON bodies sent to [path], oldest first. */
    fun sent(path: String) = requests.filter { it.path == path }.map { JSONObject(it.body.clone().readUtf8()) }

    fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)
}

class BackendSetup : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        if (System.getProperty("pelnobex.api.url") == null) Backend.start()
    }
}

/** Runs the main looper until [condition] holds, while IO and network work goes on. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("condition not met within 10 s")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Runs [block] off the main thread, as Room asks, and returns its result. */
fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

/** The Room singleton outlives one test in the sandbox: tests that read it start it empty. */
fun database(): BlocklistDatabase =
    BlocklistDatabase.getInstance(RuntimeEnvironment.getApplication()).also { io { it.clearAllTables() } }

/** Lays [view] out on a tall screen, so a list binds all its rows. */
fun layOut(view: View) {
    view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, 1080, 5000)
}
