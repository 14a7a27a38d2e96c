/*
 * Deferred task that calls DialogViewport.revealEditorNow for one dialog, viewport and field when
 * the posted message runs.
 */
package ir.alrelix.mobile

import android.app.Dialog
import android.widget.EditText

internal class RevealEditorRunnable(
    private val dialog: Dialog,
    private val viewport: DialogViewport,
    private val field: EditText
) : Runnable {
    override fun run() {
        DialogViewport.revealEditorNow(dialog, viewport, field)
    }
}
