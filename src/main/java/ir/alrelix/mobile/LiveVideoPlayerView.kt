/*
 * Hosts one live video track in a black viewport, with a top heading bar and a bottom action bar
 * laid over it. show() takes call and video snapshots and builds a new TextureViewRenderer only
 * when the engine, track, item id or retry count changes. Frame-size callbacks from the engine are
 * posted to the UI thread and checked against a generation token, so a renderer that has been
 * replaced ignores them. mode() and onSizeChanged() drive toolbarLayout(), which moves the title
 * and two buttons between the bars. sizeVideo() letterboxes the renderer and tells the engine its
 * size; release() detaches everything.
 */
package ir.alrelix.mobile

import android.app.Activity
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack
import ir.alrelix.mobile.media.NativeMediaEngine
import livekit.org.webrtc.RendererCommon

/**
 * The expand, minimize, close and mute callbacks run from the buttons, and changed runs whenever
 * the renderer is rebuilt or the measured video aspect changes.
 */
class LiveVideoPlayerView(
    private val activity: Activity,
    private val expand: () -> Unit,
    private val minimize: () -> Unit,
    private val close: () -> Unit,
    private val mute: () -> Unit,
    private val changed: () -> Unit,
) : FrameLayout(activity) {
    private val ui = DesignSystem(activity)
    val viewport = FrameLayout(activity)
    private val chrome = ui.column()
    private val title = ui.text("Live video", 13, 0xFFF2F5FB.toInt(), true)
    private val source = ui.text("", 11, 0xFFA3ADC4.toInt(), false)
    private val status = ui.text("Connecting video", 14, 0xFFA3ADC4.toInt(), false)
    private val spinner = ProgressBar(activity).apply { contentDescription = "Loading live video" }
    private val actions = ui.row()
    private val heading = ui.row()
    private val labels = ui.column()
    private val sound = ui.iconButton("volume_2","Mute stream audio",0xFFF2F5FB.toInt(),false) { mute() }
    /**
     * Toggles between fit and fill scaling locally; no snapshot field is consulted, and a renderer
     * rebuild resets it to fit.
     */
    private val fit = ui.iconButton("maximize_2","Fill video",0xFFF2F5FB.toInt(),false) { filled=!filled; applyFit() }
    private val full = ui.iconButton("maximize_2","Fullscreen video",0xFFF2F5FB.toInt(),false) { expand() }
    private val small = ui.iconButton("minimize_2","Minimize player",0xFFF2F5FB.toInt(),false) { minimize() }
    private val dismiss = ui.iconButton("x","Stop watching",0xFFF2F5FB.toInt(),false) { close() }

    private var media: NativeMediaEngine? = null
    private var track: VideoTrack? = null
    private var renderer: TextureViewRenderer? = null
    private var selected: String? = null
    private var retry = 0
    /**
     * The attach callback reads this before it posts, but it is written only inside posted blocks
     * or show(), which run on the UI thread.
     */
    @Volatile private var first = false
    private var failed = false
    private var modeSet = false
    private var compact = false
    private var pip = false
    private var fullscreen = false
    private var singleToolbar = false
    private var toolbarPosted = false
    private var filled = false
    private var controlsVisible = true
    /**
     * releaseRenderer() increments this, and each posted frame update compares it with the token
     * it captured, so frames from a detached renderer are dropped.
     */
    private var generation = 0
    private var touchX = 0f
    private var touchY = 0f
    var dragHandler: ((MotionEvent) -> Boolean)? = null
    /**
     * This is the clamped ratio from LiveVideoPolicy.aspect and is exposed to callers, while
     * sourceAspect keeps the raw ratio that sizeVideo() uses for letterboxing.
     */
    var videoAspect = 16f / 9f
        private set
    @Volatile private var sourceAspect = 16f / 9f

    init {
        setBackgroundColor(0xFF000000.toInt())
        clipToOutline = true
        viewport.setBackgroundColor(0xFF000000.toInt())
        addView(viewport, LayoutParams(-1, -1))
        viewport.addView(spinner, LayoutParams(ui.dp(32f), ui.dp(32f), Gravity.CENTER))
        viewport.addView(status, LayoutParams(-1,-2,Gravity.CENTER).apply { leftMargin=ui.dp(16f); rightMargin=ui.dp(16f) })
        status.gravity = Gravity.CENTER
        status.visibility = View.GONE
        heading.setPaddingRelative(ui.dp(12f),0,0,0)
        heading.setBackgroundColor(0xE6101216.toInt())
        ui.add(labels, title); ui.add(labels, source)
        title.maxLines=1; title.ellipsize=TextUtils.TruncateAt.END
        source.maxLines=1; source.ellipsize=TextUtils.TruncateAt.END
        heading.addView(labels, ui.weight()); heading.addView(full); heading.addView(dismiss)
        ui.add(chrome, heading); addView(chrome, LayoutParams(-1,-2,Gravity.TOP))
        actions.gravity=Gravity.CENTER_VERTICAL or Gravity.END
        actions.setBackgroundColor(0xE6101216.toInt())
        actions.addView(sound); actions.addView(fit); actions.addView(small)
        addView(actions, LayoutParams(-1,ui.dp(48f),Gravity.BOTTOM))
        // In compact mode a tap expands the player; otherwise it toggles both bars.
        viewport.setOnClickListener { if (compact) expand() else { controlsVisible=!controlsVisible; toolbarLayout() } }
        // Any viewport resize must recompute the renderer size and report it to the engine.
        viewport.addOnLayoutChangeListener { _,_,_,_,_,_,_,_,_ -> sizeVideo() }
        setOnGenericMotionListener { _, _ -> false }
    }

    fun mode(compact:Boolean, pip:Boolean, fullscreen:Boolean) {
        // Skips repeated identical calls; modeSet makes sure the first call always applies.
        if (modeSet && this.compact == compact && this.pip == pip && this.fullscreen == fullscreen) return
        modeSet = true
        this.compact = compact; this.pip = pip; this.fullscreen = fullscreen
        controlsVisible = true
        ui.surface(this, 0xFF000000.toInt(), if (compact && !pip) 8 else 0, if (compact && !pip) 0xFF263049.toInt() else 0)
        full.contentDescription = if (fullscreen) "Exit fullscreen" else if (compact) "Expand player" else "Fullscreen video"
        toolbarLayout()
        // Shows the spinner only when a track exists, nothing has failed and no frame has arrived
        // yet.
        spinner.visibility = if (first || track == null || failed) View.GONE else View.VISIBLE
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Coalesces bursts of size changes into one posted layout pass, which runs after the new
        // height is in place.
        if (toolbarPosted) return
        toolbarPosted = true
        post { toolbarPosted = false; if (isAttachedToWindow) toolbarLayout() }
    }

    private fun toolbarLayout() {
        // Height is converted to dp before the policy chooses between one toolbar and two.
        val single = LiveVideoPolicy.singleToolbar(
            (height / resources.displayMetrics.density).toInt(), compact, pip
        )
        if (single != singleToolbar) {
            singleToolbar = single
            // Each moved view is detached from its current parent first, because addView throws
            // for a child that still has a parent.
            listOf(labels, full, dismiss).forEach { (it.parent as? ViewGroup)?.removeView(it) }
            val parent = if (single) actions else heading
            // Index 0 with weight places the labels before the remaining buttons and lets them
            // take the free width.
            parent.addView(labels, 0, ui.weight())
            parent.addView(full)
            parent.addView(dismiss)
        }
        source.visibility = if (compact || singleToolbar) View.GONE else View.VISIBLE
        actions.setPaddingRelative(if (singleToolbar) ui.dp(12f) else 0, 0, 0, 0)
        chrome.visibility = if (pip || singleToolbar || !controlsVisible) View.GONE else View.VISIBLE
        actions.visibility = if (pip || compact || !controlsVisible) View.GONE else View.VISIBLE
        // Compact non-pip reserves 48dp at the top, and single-toolbar mode reserves 48dp at the
        // bottom, so the bars do not cover the video.
        val top = if (compact && !pip) ui.dp(48f) else 0
        val bottom = if (singleToolbar) ui.dp(48f) else 0
        val old = viewport.layoutParams as? LayoutParams
        // The layout params are replaced only when a margin differs, to avoid repeated relayouts.
        if (old == null || old.topMargin != top || old.bottomMargin != bottom) viewport.layoutParams = LayoutParams(-1,-1).apply { topMargin = top; bottomMargin = bottom }
    }

    fun show(engine: NativeMediaEngine?, snapshot: LiveVideoSnapshot, call: NativeCallSnapshot) {
        val item = snapshot.current
        title.text = item?.name ?: "Live video"
        source.text = if (item?.screen == true) "LIVE · Screen share" else "LIVE · Camera"
        sound.visibility = if (item?.streamAudio == true) View.VISIBLE else View.GONE
        sound.contentDescription = if (snapshot.muted) "Unmute stream audio" else "Mute stream audio"
        (sound.getChildAt(0) as? ImageView)?.setImageResource(if (snapshot.muted) R.drawable.volume_x else R.drawable.volume_2)
        val nativeTrack = item?.track
        // A new renderer is built only when one of these four inputs changes; text, mute and
        // mirror updates alone reuse the existing one.
        if (engine !== media || nativeTrack !== track || selected != item?.id || retry != snapshot.retry) {
            releaseRenderer()
            media = engine; track = nativeTrack; selected = item?.id; retry = snapshot.retry
            failed = false; first = false; filled = false; videoAspect = 16f / 9f; sourceAspect = videoAspect
            if (engine != null && nativeTrack != null && item != null) {
                val view = TextureViewRenderer(activity).also { renderer = it }
                view.contentDescription = (if (item.screen) "Screen share" else "Camera") + " from " + item.name
                // Index 0 keeps the video beneath the spinner and status text already in the
                // viewport.
                viewport.addView(view, 0, LayoutParams(-1,-1))
                view.setMirror(item.local && !item.screen && snapshot.selfMirror)
                // Captures the generation current for this renderer.
                val token = generation
                // If attach throws, the renderer is removed and failed makes the status show the
                // error string.
                try {
                    engine.attach(nativeTrack, view) { width, height ->
                        val native = if (width > 0 && height > 0) width.toFloat() / height else 16f / 9f
                        val clamped = LiveVideoPolicy.aspect(width, height)
                        // Post only for the first frame or when the source aspect actually changes.
                        val changedAspect = !first || kotlin.math.abs(sourceAspect - native) > 0.01f
                        if (changedAspect) post {
                            // The view must still be the current renderer and the generation
                            // unchanged, or the update belongs to a released view.
                            if (token == generation && renderer === view) {
                                val firstFrame = !first
                                first = true; videoAspect = clamped; sourceAspect = native
                                spinner.visibility = View.GONE
                                status.visibility = View.GONE
                                sizeVideo()
                                changed()
                            }
                        }
                    }
                    applyFit()
                } catch (e: Exception) { releaseRenderer(); failed = true }
            }
            // Runs after every rebuild, including one that leaves no track, so the owner can react
            // to the cleared state.
            changed()
        }
        // Mirroring is reapplied on every call because selfMirror can change without a rebuild.
        renderer?.setMirror(item?.local == true && !item.screen && snapshot.selfMirror)
        val connecting = !(call.status == "connected" && nativeTrack != null)
        // Failure takes precedence over the connecting messages, which take precedence over
        // waiting for the first frame.
        when {
            failed -> { status.text = activity.getString(R.string.live_video_error); status.visibility = View.VISIBLE; spinner.visibility = View.GONE }
            connecting -> {
                status.text = when {
                    call.status in setOf("connecting","reconnecting","recovering") -> "Reconnecting video"
                    item?.paused == true -> if (item.screen) "Screen share paused" else "Camera off"
                    item != null -> "Waiting for ${item.name}'s ${if (item.screen) "screen" else "camera"}"
                    else -> "No camera or screen share is live"
                }
                status.visibility = View.VISIBLE; spinner.visibility = View.GONE
            }
            !first -> { status.visibility = View.GONE; spinner.visibility = View.VISIBLE }
            else -> { status.visibility = View.GONE; spinner.visibility = View.GONE }
        }
        fit.isEnabled = nativeTrack != null
    }

    private fun applyFit() {
        sizeVideo()
        fit.contentDescription = if (filled) "Fit entire video" else "Fill video"
    }

    private fun sizeVideo() {
        val view = renderer ?: return
        val areaW = viewport.width; val areaH = viewport.height
        if (areaW <= 0 || areaH <= 0) return
        view.setScalingType(if (filled) RendererCommon.ScalingType.SCALE_ASPECT_FILL else RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        // Fit example: a 1000x400 viewport has ratio 2.5, above 1.778, so the renderer becomes
        // 711x400; a 400x1000 viewport becomes 400x225.
        val (width, height) = if (filled) areaW to areaH else if (areaW.toFloat() / areaH > sourceAspect) (areaH * sourceAspect).toInt() to areaH else areaW to (areaW / sourceAspect).toInt()
        val params = view.layoutParams
        // Sizes are kept at least 1 so a rounding result of 0 never collapses the renderer.
        if (params.width != width || params.height != height) view.layoutParams = LayoutParams(width.coerceAtLeast(1), height.coerceAtLeast(1), Gravity.CENTER)
        // The engine receives the displayed size on every pass, even when the layout params did
        // not change.
        media?.videoViewport(width.coerceAtLeast(1), height.coerceAtLeast(1))
    }

    private fun releaseRenderer() {
        // Incremented even when no renderer exists, so any update that is still pending is
        // invalidated.
        generation++
        val old = renderer ?: return
        renderer = null
        // Any exception from detach is swallowed so the view is still removed.
        runCatching { media?.detach(old) }
        viewport.removeView(old)
    }

    /**
     * Clearing track, media and selected makes the next show() call treat any input as changed and
     * build a fresh renderer.
     */
    fun release() { releaseRenderer(); track = null; media = null; selected = null }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Dragging is handled only for the compact floating player outside picture-in-picture.
        if (!compact || pip) return super.onInterceptTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            touchX = event.rawX; touchY = event.rawY
            dragHandler?.invoke(event)
        }
        // The gesture is taken once the combined x and y travel passes the touch slop: with a slop
        // of 24, a move of 15 and 12 totals 27 and is intercepted, and later events go to
        // onTouchEvent.
        return event.actionMasked == MotionEvent.ACTION_MOVE &&
            Math.abs(event.rawX - touchX) + Math.abs(event.rawY - touchY) > ViewConfiguration.get(context).scaledTouchSlop
    }

    /**
     * The drag handler decides whether the event is consumed; without one, default handling
     * applies.
     */
    override fun onTouchEvent(event: MotionEvent) = dragHandler?.invoke(event) ?: super.onTouchEvent(event)
    /**
     * In compact mode a click always expands the player and is reported as handled.
     */
    override fun performClick(): Boolean { super.performClick(); if (compact) expand(); return true }
}
