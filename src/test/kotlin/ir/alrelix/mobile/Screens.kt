package ir.alrelix.mobile

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Drives screens as a person would: finds views by their text or description, clicks and types.
 * The main looper is paused, so waiting idles it until the condition holds or the deadline passes.
 */
class Screen(var activity: Activity) {
    fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Advances the paused looper's clock too, so delayed work (tickers, debounces) runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for $what; screen shows: ${texts()}")
            Thread.sleep(20)
        }
    }

    private fun roots(): List<View> =
        ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }.reversed() +
            activity.window.decorView

    private fun all(view: View): Sequence<View> = sequence {
        if (view.visibility != View.VISIBLE) return@sequence
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(all(view.getChildAt(i)))
    }

    fun views(): Sequence<View> = roots().asSequence().flatMap { all(it) }

    fun texts(): List<String> = views().filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }.toList()

    fun shows(text: String) = views().any { it is TextView && it !is EditText && it.text.toString() == text }

    fun showsContaining(text: String) = views().any { it is TextView && it.text.toString().contains(text) }

    fun await(text: String, timeoutMs: Long = 15_000) = waitUntil("\"$text\"", timeoutMs) { shows(text) }

    private fun named(view: View, text: String) =
        view is TextView && view !is EditText && view.text.toString() == text || view.contentDescription?.toString() == text

    /** Clicks the control with this text or description, once it is enabled. */
    fun click(text: String) {
        waitUntil("enabled \"$text\"") { views().any { named(it, text) && it.isClickable && it.isEnabled } }
        val target = views().first { named(it, text) && it.isClickable && it.isEnabled }
        // A switch toggles itself and reports no click listener.
        check(target.performClick() || target is android.widget.CompoundButton)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun field(label: String): EditText {
        waitUntil("field \"$label\"") { views().any { it is EditText && it.contentDescription?.toString() == label } }
        return views().first { it is EditText && it.contentDescription?.toString() == label } as EditText
    }

    fun type(label: String, text: String) {
        field(label).setText(text)
    }
}
