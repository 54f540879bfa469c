@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package androidx.media3.ui

import android.graphics.Color
import android.view.View

import androidx.core.view.ViewCompat
import androidx.lifecycle.LifecycleOwner

import com.google.android.material.shape.CornerTreatment
import com.google.android.material.shape.CutCornerTreatment
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.RoundedCornerTreatment
import com.pelnobex.shield.R

import java.util.Locale

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.internal.DiagnosticCoroutineContextException
import kotlinx.coroutines.internal.platformExceptionHandlers

object HtmlUtils {
    @JvmStatic
    fun createCornerTreatment(i: Int): CornerTreatment {
        // Code 0 gives a rounded corner and 1 a cut corner; any other value falls back to rounded.
        return when (i) {
            0 -> RoundedCornerTreatment()
            1 -> CutCornerTreatment()
            else -> RoundedCornerTreatment()
        }
    }

    @JvmStatic
    fun handleUncaughtCoroutineException(e: Throwable, context: CoroutineContext) {
        // Every platform handler gets the exception, and one that throws does not stop the loop:
        // its failure goes to the thread's handler and the next handler still runs.
        val it = platformExceptionHandlers.iterator()
        while (it.hasNext()) {
            try {
                it.next().handleException(context, e)
            } catch (e1: Throwable) {
                // A handler that rethrows the same exception forwards it unchanged; otherwise its
                // own failure is wrapped and the original is attached as suppressed.
                val e2 = if (e === e1) {
                    e
                } else {
                    RuntimeException(
                        "Exception while trying to handle coroutine exception",
                        e1
                    ).apply { addSuppressed(e) }
                }
                val currentThread = Thread.currentThread()
                currentThread.uncaughtExceptionHandler.uncaughtException(currentThread, e2)
            }
        }
        // Attaching the context is best effort; any failure here is ignored so the final report
        // below still happens.
        try {
            e.addSuppressed(DiagnosticCoroutineContextException(context))
        } catch (unused: Throwable) {
        }
        // The exception always reaches the current thread's handler last, after all platform
        // handlers.
        val currentThread2 = Thread.currentThread()
        currentThread2.uncaughtExceptionHandler.uncaughtException(currentThread2, e)
    }

    @JvmStatic
    fun set(view: View, lifecycleOwner: LifecycleOwner?) {
        view.setTag(R.id.view_tree_lifecycle_owner, lifecycleOwner)
    }

    @JvmStatic
    fun setParentAbsoluteElevation(view: View, materialShapeDrawable: MaterialShapeDrawable) {
        // Elevation is summed over every View ancestor only when the overlay is on, e.g. parents
        // at 2 and 4 give 6.
        if (materialShapeDrawable.isElevationOverlayEnabled) {
            var f = 0.0f
            var parent = view.parent
            while (parent is View) {
                f += ViewCompat.getElevation(parent)
                parent = parent.getParent()
            }
            // The drawable updates its Z only when the summed elevation changed.
            materialShapeDrawable.setParentAbsoluteElevation(f)
        }
    }

    @JvmStatic
    fun setParentAbsoluteElevation(view: View) {
        val drawable = view.background
        if (drawable is MaterialShapeDrawable) {
            setParentAbsoluteElevation(
                view,
                drawable
            )
        }
    }

    @JvmStatic
    fun toCssRgba(i: Int): String {
        // Locale.US keeps a dot as the decimal separator. Alpha is scaled to 0..1 with three
        // decimals, e.g. 0x80FF0000 gives rgba(255,0,0,0.502).
        return String.format(
            Locale.US,
            "rgba(%d,%d,%d,%.3f)",
            *arrayOf(
            Color.red(i),
            Color.green(i),
            Color.blue(i),
            (Color.alpha(i) / 255.0) as Number
        )
        )
    }

    // ASCII-only lowercasing; the string is copied only if it holds an uppercase letter.
    @JvmStatic
    fun toLowerCase(str: String): String {
        val length = str.length
        var i = 0
        while (i < length) {
            val c = str[i]
            // Nothing is allocated until the first uppercase letter; from there the rest is copied
            // and converted.
            if (c in 'A'..'Z') {
                val charArray = str.toCharArray()
                while (i < length) {
                    val c2 = charArray[i]
                    if (c2 in 'A'..'Z') {
                        // XOR 32 flips the ASCII case bit, e.g. 'A' (65) becomes 'a' (97).
                        charArray[i] = (c2.code xor 32).toChar()
                    }
                    i++
                }
                return String(charArray)
            }
            i++
        }
        return str
    }
}
