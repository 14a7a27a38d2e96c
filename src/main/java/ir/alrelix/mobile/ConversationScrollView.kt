/*
 * Conversation scroll container that follows the newest content at the bottom while the user stays
 * near it. Touch, scroll and accessibility handlers share the followingTail flag, and each layout
 * jumps to the end only when that flag is set and no drag is active. Every scroll or layout posts
 * a tailChanged call, which is skipped once the view is detached.
 */
package ir.alrelix.mobile

import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ScrollView

class ConversationScrollView(context: Context) : ScrollView(context) {
    var tailChanged: (() -> Unit)? = null
    private var followingTail = true
    private var dragging = false

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) dragging = true
        val handled = super.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            // Lifting the finger decides whether following continues, based on where the drag
            // ended.
            followingTail = nearTail()
            dragging = false
        }
        return handled
    }

    override fun onScrollChanged(left: Int, top: Int, oldLeft: Int, oldTop: Int) {
        super.onScrollChanged(left, top, oldLeft, oldTop)
        // Outside a drag, scrolls only switch following back on at the tail, never off.
        if (dragging || nearTail()) followingTail = nearTail()
        post { if (isAttachedToWindow) tailChanged?.invoke() }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (followingTail && !dragging) scrollTo(0, getChildAt(0)?.height ?: 0)
        post { if (isAttachedToWindow) tailChanged?.invoke() }
    }

    fun contentChanged() = requestLayout()

    /**
     * Requires following, no active drag, and no room left to scroll down.
     */
    fun atLatest(): Boolean = followingTail && !dragging && !canScrollVertically(1)

    // Keeps the visible content in place while older items grow the child above it.
    fun retainOlderPosition(change: () -> Unit) {
        val child = getChildAt(0)
        val anchorScroll = scrollY
        val anchorHeight = child?.height ?: 0
        followingTail = false
        child?.addOnLayoutChangeListener(object : android.view.View.OnLayoutChangeListener {
            override fun onLayoutChange(
                view: android.view.View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // Removed first so the restore runs for just this one layout change.
                view.removeOnLayoutChangeListener(this)
                post {
                    // Example: a 2000px child growing to 2600px moves scroll 100 to 700, keeping
                    // the same rows visible.
                    val delta = (view.height - anchorHeight).coerceAtLeast(0)
                    scrollTo(0, anchorScroll + delta)
                }
            }
        })
        change()
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
        // Backward accessibility scrolls stop following at once; forward ones re-check the tail on
        // a later frame.
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) followingTail = false
        val handled = super.performAccessibilityAction(action, arguments)
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
            post { followingTail = nearTail() }
        }
        return handled
    }

    // True when the bottom of the content is at most 48dp below the visible area.
    private fun nearTail(): Boolean {
        val remaining = if (!canScrollVertically(1)) 0
        else (getChildAt(0)?.height ?: 0) - (scrollY + height)
        // Example: at density 2.0 the threshold is 96px.
        return remaining <= (48 * resources.displayMetrics.density).toInt()
    }
}
