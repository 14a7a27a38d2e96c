/*
 * Returns a view's root window insets for system bars and keyboard combined, or zero insets when
 * the view has no root insets.
 */
package ir.alrelix.mobile

import android.view.View

import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

private object ViewCompatInsets {
    fun safe(view: View): Insets {
        val insets = ViewCompat.getRootWindowInsets(view) ?: return Insets.NONE
        return insets.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime(),
        ) ?: Insets.NONE
    }
}
