/*
 * Static helpers for views and coroutines, each standing alone. They pick a corner treatment for a
 * corner family constant and format a colour int as a CSS rgba() string. They report an uncaught
 * coroutine exception to platform handlers, then to the current thread's handler, and store a
 * lifecycle owner as a view tag. They pass the summed elevation of a view's ancestors to a
 * MaterialShapeDrawable, and lowercase ASCII letters. Only the two setParentAbsoluteElevation
 * overloads work together: the one-argument form checks the view's background and hands it to the
 * other. The file-level suppression lets this code use kotlinx.coroutines internal declarations.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package androidx.media3.ui

import android.graphics.Color
import android.view.View

import androidx.core.view.ViewCompat
import androidx.lifecycle.LifecycleOwner

import com.google.android.material.shape.CornerFamily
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
    fun createCornerTreatment(cornerFamily: Int): CornerTreatment {
        // Any value other than ROUNDED or CUT falls back to a rounded corner.
        return when (cornerFamily) {
            CornerFamily.ROUNDED -> RoundedCornerTreatment()
            CornerFamily.CUT -> CutCornerTreatment()
            else -> RoundedCornerTreatment()
        }
    }

    @JvmStatic
    fun handleUncaughtCoroutineException(e: Throwable, context: CoroutineContext) {
        // Every platform handler gets the exception, and a handler that throws does not end the
        // loop: its failure goes to the thread's handler and the next handler still runs.
        val iterator = platformExceptionHandlers.iterator()
        while (iterator.hasNext()) {
            try {
                iterator.next().handleException(context, e)
            } catch (handlerException: Throwable) {
                // A handler that rethrows the same exception has it reported unchanged; any other
                // failure is wrapped, with the original added as suppressed so both traces
                // survive.
                val reported = if (e === handlerException) {
                    e
                } else {
                    RuntimeException(
                        "Exception while trying to handle coroutine exception",
                        handlerException
                    ).apply { addSuppressed(e) }
                }
                val currentThread = Thread.currentThread()
                currentThread.uncaughtExceptionHandler.uncaughtException(currentThread, reported)
            }
        }
        // Adding the context diagnostic is best effort, and any failure is swallowed so the final
        // report below still happens.
        try {
            e.addSuppressed(DiagnosticCoroutineContextException(context))
        } catch (_: Throwable) {
        }
        val currentThread = Thread.currentThread()
        currentThread.uncaughtExceptionHandler.uncaughtException(currentThread, e)
    }

    @JvmStatic
    fun set(view: View, lifecycleOwner: LifecycleOwner?) {
        // Passing null stores null under the tag.
        view.setTag(R.id.view_tree_lifecycle_owner, lifecycleOwner)
    }

    @JvmStatic
    fun setParentAbsoluteElevation(view: View, materialShapeDrawable: MaterialShapeDrawable) {
        if (materialShapeDrawable.isElevationOverlayEnabled) {
            var absoluteElevation = 0.0f
            var parent = view.parent
            // Sums elevations upward until the parent is no longer a View, leaving out the view's
            // own elevation; ancestors at 2f and 4f give 6f.
            while (parent is View) {
                absoluteElevation += ViewCompat.getElevation(parent)
                parent = parent.getParent()
            }
            // The drawable updates its Z only when the summed elevation changed.
            materialShapeDrawable.setParentAbsoluteElevation(absoluteElevation)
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
    fun toCssRgba(color: Int): String {
        return String.format(
            Locale.US,
            "rgba(%d,%d,%d,%.3f)",
            Color.red(color),
            Color.green(color),
            Color.blue(color),
            Color.alpha(color) / 255.0
        )
    }

    // ASCII-only lowercasing; the string is copied only if it holds an uppercase letter.
    @JvmStatic
    fun toLowerCase(str: String): String {
        val length = str.length
        var i = 0
        while (i < length) {
            val c = str[i]
            if (c in 'A'..'Z') {
                // Characters before i are known not to be uppercase, so the copy is converted from
                // i onward.
                val charArray = str.toCharArray()
                while (i < length) {
                    val ch = charArray[i]
                    if (ch in 'A'..'Z') {
                        // XOR with 32 sets bit 0x20, so 'A' (65) becomes 'a' (97); characters
                        // outside A..Z stay as they are.
                        charArray[i] = (ch.code xor 32).toChar()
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
