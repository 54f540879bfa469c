package com.pelnobex.shield

import android.os.Looper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The tests' own backend: one MockWebServer for the sandbox, since PelnobexApiClient reads its
 * base URL once. Each test sets the answers per path with [serve].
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

    fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)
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
