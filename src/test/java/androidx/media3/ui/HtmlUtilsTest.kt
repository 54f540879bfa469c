package androidx.media3.ui

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewTreeLifecycleOwner
import com.google.android.material.shape.CutCornerTreatment
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.RoundedCornerTreatment
import com.pelnobex.shield.R
import kotlinx.coroutines.CoroutineName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HtmlUtilsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun cornerTreatmentByCode() {
        assertTrue(HtmlUtils.createCornerTreatment(0) is RoundedCornerTreatment)
        assertTrue(HtmlUtils.createCornerTreatment(1) is CutCornerTreatment)
        assertTrue(HtmlUtils.createCornerTreatment(9) is RoundedCornerTreatment)
    }

    @Test
    fun uncaughtCoroutineExceptionReachesTheThreadHandlerWithItsContext() {
        val thread = Thread.currentThread()
        val previous = thread.uncaughtExceptionHandler
        val caught = mutableListOf<Throwable>()
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> caught.add(e) }
        try {
            val error = IllegalStateException("boom")
            HtmlUtils.handleUncaughtCoroutineException(error, CoroutineName("sync"))
            assertSame(error, caught.last())
            assertTrue(error.suppressed.any { it.toString().contains("CoroutineName(sync)") })
        } finally {
            thread.uncaughtExceptionHandler = previous
        }
    }

    @Test
    fun lifecycleOwnerTagIsTheOneViewTreeLifecycleOwnerReads() {
        val parent = FrameLayout(app)
        val child = View(app).also { parent.addView(it) }
        val owner = LifecycleOwner { throw UnsupportedOperationException() }
        HtmlUtils.set(parent, owner)
        assertSame(owner, ViewTreeLifecycleOwner.get(child))
    }

    @Test
    fun parentAbsoluteElevationSumsTheParentsOnlyWithTheOverlayOn() {
        for ((theme, expected) in listOf(R.style.Theme_MaterialComponents to 6f, R.style.Theme_MaterialComponents_Light to 0f)) {
            val context = ContextThemeWrapper(app, theme)
            val drawable = MaterialShapeDrawable.createWithElevationOverlay(context)
            val outer = FrameLayout(context).apply { elevation = 4f }
            val inner = FrameLayout(context).apply { elevation = 2f }.also { outer.addView(it) }
            val view = View(context).apply { background = drawable }.also { inner.addView(it) }
            HtmlUtils.setParentAbsoluteElevation(view)
            assertEquals(expected, drawable.parentAbsoluteElevation, 0f)
        }
    }

    @Test
    fun cssRgbaAndAsciiLowerCase() {
        assertEquals("rgba(255,0,0,0.502)", HtmlUtils.toCssRgba(0x80FF0000.toInt()))
        assertEquals("abc-été", HtmlUtils.toLowerCase("AbC-été"))
        val lower = "déjà"
        assertSame(lower, HtmlUtils.toLowerCase(lower))
    }
}
