/*
 * Stacks a pinned header above the dialog's scroller and caps its height through
 * NativeDialog.boundedHeight, always with applyPadding set. This outer container is therefore what
 * strips the header padding, the bottom offset and the outer margin on compact screens.
 */
package ir.alrelix.mobile

import android.app.Activity
import android.app.Dialog
import android.graphics.Rect
import android.view.View
import android.widget.LinearLayout

/** Vertical container holding a pinned header above the dialog's scrolling content. */
internal class DialogSurface(
    private val dialog: Dialog,
    private val windowView: View,
    private val visible: Rect,
    private val maxHeight: Int,
    private val pinnedHeader: View,
    private val ui: DesignSystem,
    private val editorPadding: IntArray?,
    private val dialogGravity: Int,
    activity: Activity
) : LinearLayout(activity) {
    /**
     * The nested viewport passes applyPadding only when there is no header, so exactly one layer
     * subtracts the chrome gap.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            widthMeasureSpec,
            NativeDialog.boundedHeight(
                dialog,
                windowView,
                visible,
                maxHeight,
                pinnedHeader,
                ui,
                editorPadding,
                dialogGravity,
                heightMeasureSpec,
                applyPadding = true
            )
        )
    }
}
