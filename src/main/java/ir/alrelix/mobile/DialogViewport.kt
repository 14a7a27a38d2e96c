/*
 * Scrolling part of a native dialog, with its height capped by NativeDialog.boundedHeight. A
 * focused EditText is brought into view on focus changes, on height changes and, through
 * NativeDialog's text watchers, on edits. Each trigger goes through revealEditor, which posts a
 * RevealEditorRunnable that later calls revealEditorNow.
 */
package ir.alrelix.mobile

import android.app.Activity
import android.app.Dialog
import android.graphics.Rect
import android.view.View
import android.widget.EditText
import android.widget.ScrollView

internal class DialogViewport(
    private val pinnedHeader: View?,
    private val dialog: Dialog,
    private val windowView: View,
    private val visible: Rect,
    private val maxHeight: Int,
    private val ui: DesignSystem,
    private val editorPadding: IntArray?,
    private val dialogGravity: Int,
    activity: Activity
) : ScrollView(activity) {
    /**
     * Does nothing without a pinned header, so header-less dialogs get no automatic editor
     * scrolling.
     */
    fun revealEditor(field: EditText?) {
        if (pinnedHeader == null || field == null) return
        post(RevealEditorRunnable(dialog, this, field))
    }

    /**
     * Without a header this viewport is the outermost surface and applies the padding and chrome
     * gap itself; with a header, the DialogSurface parent does.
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
                applyPadding = pinnedHeader == null
            )
        )
    }

    override fun requestChildFocus(child: View, focused: View) {
        super.requestChildFocus(child, focused)
        // Scroll a newly focused editor into view.
        revealEditor(focused as? EditText)
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // Zero and unchanged heights are skipped, so repeated layouts at the same size post no
        // extra scrolls.
        if (height <= 0 || height == oldHeight) return
        // Re-reveal the focused editor after the viewport height changes, e.g. by the keyboard.
        revealEditor(findFocus() as? EditText)
    }

    companion object {
        @JvmStatic
        internal fun revealEditorNow(dialog: Dialog, viewport: ScrollView, editor: EditText) {
            // The posted task may run after the dialog closed, focus moved or the editor lost its
            // size, and each of these cancels the scroll.
            if (!dialog.isShowing || !viewport.isAttachedToWindow || !editor.hasFocus()
                || editor.width <= 0 || editor.height <= 0
            ) return
            val rect = Rect().also { editor.getDrawingRect(it) }
            // Moves the editor's bounds into the viewport's coordinates so they compare with its
            // padding and scrollY.
            viewport.offsetDescendantRectToMyCoords(editor, rect)
            val top = DesignSystem.dialogEditorScroll(
                rect.top,
                rect.bottom,
                viewport.paddingTop,
                viewport.height - viewport.paddingTop - viewport.paddingBottom,
                viewport.scrollY
            )
            // The change check uses the raw target, and only the applied value is clamped to zero.
            if (top != viewport.scrollY) viewport.scrollTo(viewport.scrollX, top.coerceAtLeast(0))
        }
    }
}
