/*
 * Builds and sizes native dialogs. show wraps the content in a DialogViewport, optionally under a
 * pinned header inside a DialogSurface, styles and shows the window, then sets its width. Heights
 * are capped on every measure pass by boundedHeight, which both containers call. It rereads the
 * visible frame into the Rect that show creates and shares with them, and may change the header
 * padding and the window's bottom offset.
 */
package ir.alrelix.mobile

import android.app.Dialog
import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout

object NativeDialog {
    /**
     * Shows [content] in [dialog], sized against the visible window frame. With a
     * [pinnedHeader] the header stays fixed above the scrolling content.
     */
    fun show(
        ui: DesignSystem,
        dialog: Dialog,
        content: View,
        gravity: Int = Gravity.CENTER,
        pinnedHeader: View? = null
    ) {
        val visible = Rect()
        val windowView = ui.activity.window.decorView
        windowView.getWindowVisibleDisplayFrame(visible)
        val metrics = ui.activity.resources.displayMetrics
        // A zero visible width or height falls back to the display size in pixels.
        val maxWidth = visible.width().takeIf { it > 0 } ?: metrics.widthPixels
        val maxHeight = visible.height().takeIf { it > 0 } ?: metrics.heightPixels
        // The header's original padding is saved once, in start, top, end, bottom order, so
        // boundedHeight can restore it later. It is null exactly when there is no header.
        val editorPadding = pinnedHeader?.let {
            intArrayOf(it.paddingStart, it.paddingTop, it.paddingEnd, it.paddingBottom)
        }
        val scroller = DialogViewport(
            pinnedHeader,
            dialog,
            windowView,
            visible,
            maxHeight,
            ui,
            editorPadding,
            gravity,
            ui.activity
        ).apply {
            isFillViewport = false
            clipToPadding = false
            // Only EditText views already inside content at this point get a watcher, and only
            // when a header exists.
            if (pinnedHeader != null) watchEditors(this, content)
            addView(content, FrameLayout.LayoutParams(-1, -2))
        }
        val surface: ViewGroup = if (pinnedHeader == null) {
            scroller
        } else {
            DialogSurface(
                dialog,
                windowView,
                visible,
                maxHeight,
                pinnedHeader,
                ui,
                editorPadding,
                gravity,
                ui.activity
            ).apply {
                orientation = LinearLayout.VERTICAL
                addView(pinnedHeader, LinearLayout.LayoutParams(-1, -2))
                addView(scroller, LinearLayout.LayoutParams(-1, -2))
            }
        }
        ui.surface(surface, 0xFF0D1220.toInt(), 8, 0xFF263049.toInt())
        dialog.setContentView(surface)
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setGravity(gravity)
            // Resizing for the keyboard shrinks the visible frame, which changes the viewport
            // height and leads to a re-reveal in onSizeChanged.
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            // Bottom dialogs sit slightly above the screen edge.
            if (gravity == Gravity.BOTTOM) {
                val params = attributes
                params.y = ui.dp(16f)
                // The attributes are reassigned because editing the returned object alone does not
                // update the window.
                attributes = params
            }
        }
        dialog.show()
        // Width is the visible width minus 32dp, at least 1 px and at most 560dp.
        dialog.window?.setLayout(
            minOf((maxWidth - ui.dp(32f)).coerceAtLeast(1), ui.dp(560f)), WindowManager.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Returns an AT_MOST height spec that keeps the dialog inside the visible window
     * frame. When [applyPadding] is set, compact screens also lose the pinned header's
     * vertical padding, the bottom offset and the outer margin.
     */
    internal fun boundedHeight(
        dialog: Dialog,
        windowView: View,
        visible: Rect,
        maxHeight: Int,
        pinnedHeader: View?,
        ui: DesignSystem,
        editorPadding: IntArray?,
        dialogGravity: Int,
        heightMeasureSpec: Int,
        applyPadding: Boolean
    ): Int {
        // Uses the dialog's own decor view once it is attached, otherwise the activity's. The
        // frame is written into the shared visible Rect.
        val measureView = (dialog.window?.decorView?.takeIf { it.isAttachedToWindow } ?: windowView)
        measureView.getWindowVisibleDisplayFrame(visible)
        val visibleHeight = visible.height().takeIf { it > 0 } ?: maxHeight
        // An UNSPECIFIED spec ignores its size; otherwise the smaller value wins. For example, an
        // AT_MOST 2000 spec with a 1500 px frame gives 1500.
        val containerHeight = MeasureSpec.getSize(heightMeasureSpec)
            .takeIf { MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED }
            ?.let { minOf(visibleHeight, it) }
            ?: visibleHeight
        val actualDensity = ui.activity.resources.displayMetrics.density
        // Despite its name, this is the container height in dp, e.g. 1500 px at density 3.0 gives
        // 500.
        val density = containerHeight / actualDensity
        val singlePageEditor = pinnedHeader != null && DesignSystem.compactDialogChrome(density)
        // editorPadding is non-null only when show had a header, so the pinnedHeader!! below holds
        // for those callers.
        if (applyPadding && editorPadding != null) {
            // On compact screens the header drops its vertical padding.
            val top = if (singlePageEditor) 0 else editorPadding[1]
            val bottom = if (singlePageEditor) 0 else editorPadding[3]
            // Padding is set only when it differs, since setting it requests a new layout while
            // this runs inside measure.
            if (pinnedHeader!!.paddingTop != top || pinnedHeader.paddingBottom != bottom) {
                pinnedHeader.setPaddingRelative(
                    editorPadding[0],
                    top,
                    editorPadding[2],
                    bottom
                )
            }
        }
        if (applyPadding && dialogGravity == Gravity.BOTTOM) {
            dialog.window?.let { window ->
                val bottomGap = if (singlePageEditor) 0 else ui.dp(16f)
                val params = window.attributes
                if (params.y != bottomGap) {
                    params.y = bottomGap
                    window.attributes = params
                }
            }
        }
        // For example, a 1500 px container with a 96 px gap yields AT_MOST 1404. The result is
        // never below 1.
        val chromeGap = if (applyPadding && !singlePageEditor) ui.dp(32F) else 0
        return MeasureSpec.makeMeasureSpec(
            (containerHeight - chromeGap).coerceAtLeast(1),
            MeasureSpec.AT_MOST
        )
    }

    /**
     * Depth-first walk: an EditText gets one watcher and its subtree is not searched, while any
     * other ViewGroup recurses into every child.
     */
    private fun watchEditors(viewport: DialogViewport, node: View) {
        if (node is EditText) {
            node.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    sequence: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) = Unit

                override fun onTextChanged(
                    sequence: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) = Unit

                // Runs after every edit, posting a reveal so the edited field stays within the
                // viewport.
                override fun afterTextChanged(text: Editable?) {
                    // Keep the edited field visible as its content changes.
                    viewport.revealEditor(node)
                }
            })
            return
        }
        if (node is ViewGroup) {
            for (index in 0 until node.childCount) watchEditors(viewport, node.getChildAt(index))
        }
    }
}
