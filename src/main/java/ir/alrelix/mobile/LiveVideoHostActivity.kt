package ir.alrelix.mobile

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.util.Rational
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import ir.alrelix.mobile.media.NativeMediaEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A screen that carries the live video of the current call: a compact player floating over the
 * screen that can be dragged, or, when the screen gives it a slot (the live video screen), the
 * full player there, with fullscreen and picture-in-picture. Members carry live-video names, since
 * subclasses declare their own app, ui, scope, dock and the like.
 */
abstract class LiveVideoHostActivity : ComponentActivity() {
    private val liveVideoApp: NativeApplication get() = application as NativeApplication
    /** Set by a screen that shows the player in its own layout instead of floating. */
    protected var liveVideoSlot: FrameLayout? = null
    private var liveVideoPlayer: LiveVideoPlayerView? = null
    private var liveVideoScope: CoroutineScope? = null
    private lateinit var liveVideoViewers: VideoViewerLease
    private lateinit var liveVideoHost: LiveVideoHostLease
    private var liveVideoFullscreen = false
    // False while only the video shows, in picture-in-picture.
    private val liveVideoForeground = MutableStateFlow(true)
    private var liveVideoX = Float.NaN
    private var liveVideoY = Float.NaN
    private var liveVideoDragX = 0f
    private var liveVideoDragY = 0f
    private var liveVideoDragged = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val models = ViewModelProvider(this)
        liveVideoViewers = models[VideoViewerLease::class.java]
        // The host lease outlives recreation, so picture-in-picture keeps one owner; it clears
        // picture-in-picture when the screen goes for good.
        liveVideoHost = models[LiveVideoHostLease::class.java]
        val session = liveVideoApp.liveVideo
        val owner = liveVideoHost.owner
        liveVideoHost.release = { session.pictureInPicture(owner, false) }
        liveVideoFullscreen = savedInstanceState?.getBoolean("liveVideoFullscreen") ?: false
        liveVideoX = savedInstanceState?.getFloat("liveVideoX", Float.NaN) ?: Float.NaN
        liveVideoY = savedInstanceState?.getFloat("liveVideoY", Float.NaN) ?: Float.NaN
    }

    override fun onStart() {
        super.onStart()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        liveVideoScope = scope
        val app = liveVideoApp
        scope.launch {
            combine(app.liveVideo.state, app.activeMedia, app.callState) { snapshot, engine, call -> Triple(snapshot, engine, call) }
                .collect { (snapshot, engine, call) -> liveVideoRender(snapshot, engine, call) }
        }
    }

    override fun onStop() {
        liveVideoScope?.cancel()
        liveVideoScope = null
        // A rotation keeps watching; leaving the screen stops it.
        liveVideoViewers.hide(isChangingConfigurations)
        liveVideoRemove()
        super.onStop()
    }

    override fun onDestroy() {
        liveVideoRemove()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("liveVideoFullscreen", liveVideoFullscreen)
        outState.putFloat("liveVideoX", liveVideoX)
        outState.putFloat("liveVideoY", liveVideoY)
        super.onSaveInstanceState(outState)
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        liveVideoForeground.value = !isInPictureInPictureMode
        liveVideoApp.liveVideo.pictureInPicture(liveVideoHost.owner, isInPictureInPictureMode)
        // The mode flips after enterLivePictureInPicture returns, so the player is placed again.
        liveVideoRefresh()
    }

    /** Leaves the full player: back to the screen before, which shows the compact one. */
    fun minimizeLiveVideo() {
        if (liveVideoFullscreen) {
            liveVideoFullscreen = false
            liveVideoRefresh()
        }
        if (liveVideoSlot != null) finish()
    }

    fun enterLivePictureInPicture() {
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return
        // Android accepts ratios from 1:2.39 to 2.39:1; the player's aspect is already clamped to them.
        val aspect = (liveVideoPlayer?.videoAspect ?: (16f / 9f))
        val ratio = Rational((aspect * 1000).roundToInt().coerceIn(419, 2390), 1000)
        val entered = runCatching { enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(ratio).build()) }
        if (entered.getOrDefault(false)) liveVideoApp.liveVideo.pictureInPicture(liveVideoHost.owner, true)
    }

    /**
     * Calls onChange with each value of state while the screen's own UI shows, and with the latest
     * one again when it comes back from picture-in-picture. Launches, so several can be started in
     * a row.
     */
    protected fun <T> CoroutineScope.observeForegroundState(state: StateFlow<T>, onChange: (T) -> Unit): Job = launch {
        combine(state, liveVideoForeground) { value, foreground -> value to foreground }
            .filter { it.second }
            .collect { onChange(it.first) }
    }

    private fun liveVideoRender(snapshot: LiveVideoSnapshot, engine: NativeMediaEngine?, call: NativeCallSnapshot) {
        val owner = liveVideoHost.owner
        val slotted = liveVideoSlot != null
        // A floating player needs something to show, and gives way to the host in
        // picture-in-picture.
        val shown = snapshot.active && (slotted || snapshot.entries.isNotEmpty()) &&
            (snapshot.pipOwner == null || snapshot.pipOwner === owner)
        if (!shown) {
            liveVideoRemove()
            if (!snapshot.active) liveVideoViewers.release()
            return
        }
        val player = liveVideoPlayer ?: LiveVideoPlayerView(
            this,
            ::liveVideoExpand,
            ::minimizeLiveVideo,
            { liveVideoApp.liveVideo.close() },
            { liveVideoApp.liveVideo.toggleAudio() },
            ::liveVideoRefresh,
        ).also {
            liveVideoPlayer = it
            it.dragHandler = ::liveVideoDrag
        }
        liveVideoViewers.attach(liveVideoApp.liveVideo, liveVideoApp.liveVideo::visible)
        liveVideoPlace(player)
        player.show(engine, snapshot, call)
    }

    private fun liveVideoExpand() {
        if (liveVideoSlot == null) {
            startActivity(Intent(this, VideoActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
            return
        }
        liveVideoFullscreen = !liveVideoFullscreen
        liveVideoRefresh()
    }

    private fun liveVideoRefresh() {
        liveVideoPlayer?.let(::liveVideoPlace)
    }

    private fun liveVideoPlace(player: LiveVideoPlayerView) {
        val slot = liveVideoSlot
        val content: ViewGroup = findViewById(android.R.id.content) ?: return
        val pip = isInPictureInPictureMode
        val compact = slot == null && !pip
        player.mode(compact, pip, slot != null && liveVideoFullscreen)
        val parent: ViewGroup = if (slot != null && !liveVideoFullscreen && !pip) slot else content
        if (player.parent !== parent) {
            (player.parent as? ViewGroup)?.removeView(player)
            parent.addView(player)
        }
        if (!compact) {
            player.translationX = 0f
            player.translationY = 0f
            player.layoutParams = FrameLayout.LayoutParams(-1, -1)
            return
        }
        // The compact player is as wide as 200dp allows and as tall as the video, below its
        // 48dp heading.
        val density = resources.displayMetrics.density
        val margin = (12 * density).toInt()
        val width = (200 * density).toInt().coerceAtMost((content.width - 2 * margin).takeIf { it > 0 } ?: Int.MAX_VALUE)
        val height = (width / player.videoAspect).toInt() + (48 * density).toInt()
        val params = player.layoutParams as? FrameLayout.LayoutParams
        if (params == null || params.width != width || params.height != height || params.gravity != (Gravity.TOP or Gravity.START)) {
            player.layoutParams = FrameLayout.LayoutParams(width, height, Gravity.TOP or Gravity.START)
        }
        if (content.width <= 0 || content.height <= 0) {
            // Placed once the screen has a size.
            content.post { liveVideoPlayer?.takeIf { it === player }?.let(::liveVideoPlace) }
            return
        }
        // First shown at the bottom end, above the screen's own controls.
        if (liveVideoX.isNaN() || liveVideoY.isNaN()) {
            liveVideoX = (content.width - width - margin).toFloat()
            liveVideoY = (content.height - height - 6 * margin).toFloat()
        }
        liveVideoX = LiveVideoPolicy.position(liveVideoX, content.width, width, margin)
        liveVideoY = LiveVideoPolicy.position(liveVideoY, content.height, height, margin)
        player.translationX = liveVideoX
        player.translationY = liveVideoY
    }

    // Drags the compact player; a touch that does not move is a tap, which expands it.
    private fun liveVideoDrag(event: MotionEvent): Boolean {
        val player = liveVideoPlayer ?: return false
        val content: ViewGroup = findViewById(android.R.id.content) ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                liveVideoDragX = event.rawX - player.translationX
                liveVideoDragY = event.rawY - player.translationY
                liveVideoDragged = false
            }
            MotionEvent.ACTION_MOVE -> {
                val x = event.rawX - liveVideoDragX
                val y = event.rawY - liveVideoDragY
                if (!liveVideoDragged && abs(x - player.translationX) + abs(y - player.translationY) <= ViewConfiguration.get(this).scaledTouchSlop) return true
                liveVideoDragged = true
                val margin = (12 * resources.displayMetrics.density).toInt()
                liveVideoX = LiveVideoPolicy.position(x, content.width, player.width, margin)
                liveVideoY = LiveVideoPolicy.position(y, content.height, player.height, margin)
                player.translationX = liveVideoX
                player.translationY = liveVideoY
            }
            MotionEvent.ACTION_UP -> if (!liveVideoDragged) player.performClick()
        }
        return true
    }

    private fun liveVideoRemove() {
        val player = liveVideoPlayer ?: return
        liveVideoPlayer = null
        player.release()
        (player.parent as? ViewGroup)?.removeView(player)
        player.visibility = View.GONE
    }
}
