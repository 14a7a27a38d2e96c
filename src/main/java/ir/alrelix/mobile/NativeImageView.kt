/*
 * Shows a remote image in a rounded frame over a text fallback (an initial for avatars, otherwise
 * a message) that stays visible until a load succeeds. Loading runs only while the view is
 * attached, the activity is at least started, part of the view is on screen, and the signed-in
 * user still matches the one captured at construction. Lifecycle, scroll and layout events
 * re-check these conditions and start or cancel the load. Later changes from app.images or
 * display_2 drop the shown image and reload it. An optional framing positions the image through a
 * matrix, and an aspect ratio fixes the height from the width.
 */
package ir.alrelix.mobile

import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.Animatable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import ir.alrelix.mobile.model.ProfileFraming
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

class NativeImageView(
    private val activity: ComponentActivity,
    private val ui: DesignSystem,
    private val source: String?,
    private val edge: Int,
    label: String,
    private val avatar: Boolean = false,
    crop: Boolean = avatar,
    framing: ProfileFraming? = null,
    private val aspect: Double? = null,
) : FrameLayout(activity) {
    private val app = activity.application as NativeApplication
    /**
     * Captured once at construction. If it is null, visible() is always false and nothing loads.
     */
    private val owner = app.account.state.value.session?.userId
    /**
     * Main.immediate keeps view updates on the main thread. SupervisorJob stops one failing child
     * from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val image = ImageView(activity).apply {
        // Framing takes precedence over crop, and crop defaults to avatar.
        scaleType = when {
            framing != null -> ImageView.ScaleType.MATRIX
            crop -> ImageView.ScaleType.CENTER_CROP
            else -> ImageView.ScaleType.FIT_CENTER
        }
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val fallback = if (avatar) {
        // The text size is edge/3 clamped to 14..28: edge 48 gives 16, edge 120 gives 28, edge 30
        // gives 14. A blank label shows "?".
        ui.text(
            label.trim().take(1).uppercase().ifBlank { "?" },
            max(14, min(28, edge / 3)),
            0xFF7FA8FF.toInt(),
            true
        ).apply {
            gravity = Gravity.CENTER
            textAlignment = TEXT_ALIGNMENT_CENTER
            setPadding(0, 0, 0, 0)
        }
    } else {
        ui.text("", 12, 0xFFA3ADC4.toInt(), false).apply {
            gravity = Gravity.CENTER
            textAlignment = TEXT_ALIGNMENT_CENTER
        }
    }
    private var load: Job? = null
    private var authorization: Job? = null
    private var preferences: Job? = null
    /**
     * While this is null, updateFrame does nothing.
     */
    private var position = framing
    private var talking = false

    private val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> start()
            // stop cancels any load and clears the drawable. start re-checks visibility itself.
            Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY -> stop()
            else -> Unit
        }
    }

    private val visibilityChanged = ViewTreeObserver.OnScrollChangedListener {
        updateVisibility()
    }

    private val layoutChanged = ViewTreeObserver.OnGlobalLayoutListener {
        updateVisibility()
    }

    init {
        contentDescription = if (avatar) "Avatar for $label" else label
        ui.surface(this, 0xFF151B2C.toInt(), if (avatar) edge / 2 else 8, 0xFF263049.toInt())
        clipToOutline = true
        addView(fallback, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The image is added last so it draws over the fallback.
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The frame depends on the image's laid-out size, so it is recomputed after each layout.
        image.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateFrame()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val ratio = aspect
        if (ratio != null && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            // For example, width 300 with aspect 1.5 gives height 200. The value is kept at least
            // 1 for very small widths.
            val height = (width / ratio).toInt().coerceAtLeast(1)
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                height,
                MeasureSpec.EXACTLY
            ))
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    fun framing(value: ProfileFraming) {
        position = value
        // Switches to MATRIX even if the view was built without framing.
        image.scaleType = ImageView.ScaleType.MATRIX
        updateFrame()
    }

    private fun updateFrame() {
        val current = position ?: return
        val drawable = image.drawable ?: return
        // Returns until both sizes are known. A later layout or a finished load calls this again.
        if (image.width <= 0 || image.height <= 0 || drawable.intrinsicWidth <= 0 ||
            drawable.intrinsicHeight <= 0
        ) return
        val frame = current.frame(
            image.width.toDouble(),
            image.height.toDouble(),
            drawable.intrinsicWidth.toDouble(),
            drawable.intrinsicHeight.toDouble()
        )
        image.imageMatrix = Matrix().apply {
            setScale(frame.scale.toFloat(), frame.scale.toFloat())
            // The translation is applied after scaling, so left and top are in view pixels.
            postTranslate(frame.left.toFloat(), frame.top.toFloat())
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        activity.lifecycle.addObserver(observer)
        viewTreeObserver.addOnScrollChangedListener(visibilityChanged)
        viewTreeObserver.addOnGlobalLayoutListener(layoutChanged)
        // Skip the current value and reload only on later changes.
        authorization = scope.launch {
            app.images.changes.drop(1).collect {
                // stop clears load first, so the following start launches a fresh load instead of
                // returning early.
                stop()
                updateVisibility()
            }
        }
        preferences = scope.launch {
            app.display_2.changes.drop(1).collect {
                stop()
                updateVisibility()
            }
        }
        updateVisibility()
    }

    override fun onDetachedFromWindow() {
        activity.lifecycle.removeObserver(observer)
        authorization?.cancel()
        authorization = null
        preferences?.cancel()
        preferences = null
        // Removing listeners from a dead ViewTreeObserver throws, so the removal is guarded.
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.removeOnScrollChangedListener(visibilityChanged)
            viewTreeObserver.removeOnGlobalLayoutListener(layoutChanged)
        }
        stop()
        super.onDetachedFromWindow()
    }

    private fun updateVisibility() {
        if (visible()) start() else stop()
    }

    private fun visible(): Boolean {
        val current = owner ?: return false
        return current == app.account.state.value.session?.userId &&
                isAttachedToWindow &&
                activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
                getGlobalVisibleRect(Rect())
    }

    private fun start() {
        val url = source
        // A non-null load prevents duplicate loads. Visibility is re-checked because lifecycle
        // ON_START calls this directly.
        if (url.isNullOrBlank() || load != null || !visible()) return
        load = scope.launch {
            try {
                val animated = app.display_2.animatedImages &&
                        DesignSystem.motionEnabled(activity)
                // The requested size is edge converted from dp to pixels.
                val drawable = app.images.load(url, ui.dp(edge.toFloat()), animated)
                ensureActive()
                // A load that finishes after cancellation or detachment is not shown.
                if (!isAttachedToWindow) return@launch
                image.setImageDrawable(drawable)
                updateFrame()
                fallback.visibility = GONE
                if (animated) (drawable as? Animatable)?.start()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so a stopped load ends normally instead of showing the
                // error text.
                throw error
            } catch (error: Exception) {
                // Avatars keep their initial; other images show a message.
                fallback.text = if (avatar) fallback.text else "Image unavailable"
            }
        }
    }

    private fun stop() {
        // Returns when nothing is loading or shown.
        if (load == null && image.drawable == null) return
        load?.cancel()
        load = null
        (image.drawable as? Animatable)?.stop()
        image.setImageDrawable(null)
        fallback.visibility = VISIBLE
    }

    fun speaking(active: Boolean) {
        // Repeated calls with the same state do not rebuild the foreground.
        if (active == talking) return
        talking = active
        foreground = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // The radius is half the edge in dp, matching the avatar's rounding. When inactive,
            // the stroke is transparent.
            cornerRadius = ui.dp((edge / 2).toFloat()).toFloat()
            setColor(Color.TRANSPARENT)
            setStroke(ui.dp(2f), if (active) 0xFF5CDDB0.toInt() else Color.TRANSPARENT)
        }
    }
}
