/*
 * Shows and drives one room's shared music and games page for the user who opened it, bound to the
 * room id and the session token present at creation. valid() gates every render and command, and
 * the screen finishes once the account, token, sign-in status or current room stop matching. While
 * started, coroutines watching room, activity, local-music, account, call and media-grant state
 * call update(). update() rebuilds the scrolling content through music() or games() only when a
 * snapshot of displayed values changes, and a 500 ms loop moves the seek bar between rebuilds.
 * Actions reach app.activities through command() or gameAction(), and confirmations and choices
 * pass through a bottom sheet from sheet() that re-checks the boundary and game id first.
 */
package ir.alrelix.mobile

import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.text.format.Formatter
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import ir.alrelix.mobile.call.CallActionController
import ir.alrelix.mobile.data.RoomActivitiesSnapshot
import ir.alrelix.mobile.data.SessionState
import ir.alrelix.mobile.model.MusicTrack
import ir.alrelix.mobile.model.RecordedPlayback
import ir.alrelix.mobile.model.RoomGame
import ir.alrelix.mobile.model.RoomMusic
import ir.alrelix.mobile.model.RoomMusicPermissions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class RoomActivitiesActivity : LiveVideoHostActivity() {
    internal val app: NativeApplication get() = application as NativeApplication
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings, and Main.immediate runs
     * UI work on the main thread without a re-post when already there. The scope lives until
     * onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var ui: DesignSystem

    /**
     * owner comes from the intent and token from the session at creation. valid() compares both
     * against the live session, so a sign-out or a token change invalidates the screen.
     */
    private var owner: String? = null
    private var token: String? = null
    private var room = ""
    /**
     * Holds "music" or "games". update() tests only for "music", so any other value renders the
     * games page.
     */
    private var tab = "music"

    private lateinit var musicTab: TextView
    private lateinit var gameTab: TextView
    private lateinit var status: TextView
    private lateinit var content: LinearLayout
    internal lateinit var dock: SettingsCallDock
    /**
     * Last snapshot string that was drawn. Setting it to "" forces the next update() to rebuild
     * even when nothing else changed.
     */
    private var rendered = ""
    /**
     * Parent job of all observers for one start/stop cycle. onStop cancels it and onStart creates
     * a new one.
     */
    private var observers: Job? = null

    /**
     * References into the current music page. update() nulls them before each rebuild and the
     * games page never sets them, so progress() is then a no-op.
     */
    private var seek: SeekBar? = null
    private var time: TextView? = null
    /**
     * True while the user holds the room seek bar, so neither the tick loop nor progress()
     * overwrites the thumb mid-drag.
     */
    private var dragging = false

    /**
     * Game id and revision the chess square selection belongs to. games() clears selectedSquare
     * when either changes, so a pick on an older board never carries over.
     */
    private var selectedGame: String? = null
    private var selectedRevision = 0L
    private var selectedSquare: String? = null
    /**
     * At most one bottom sheet is tracked. sheet() dismisses the previous one and onStop dismisses
     * whatever is open.
     */
    internal var dialog: Dialog? = null
    /**
     * Caps both the queue list and the room-track list, growing by 50 per "More" tap. It is part
     * of the snapshot, so a change rebuilds the page.
     */
    private var queueLimit = 50
    private var playlistLimit = 50
    /**
     * Id of the opened shared playlist. When it is null, or no longer in state.playlists, the
     * playlist list is shown instead.
     */
    private var selectedPlaylist: String? = null

    /**
     * True only when the intent gave an actor id and it equals the live session's user id, the
     * token is unchanged, the account is signed in, the app's current room is this room, and the
     * activity is not finishing. A missing session makes the user-id comparison fail because owner
     * is non-null.
     */
    internal fun valid(): Boolean {
        val currentSession = app.account.state.value.session
        return owner != null && owner == currentSession?.userId && token == currentSession?.token &&
            app.account.state.value.status == SessionState.Status.SIGNED_IN &&
            app.rooms.state.value.current?.id == room &&
            !isFinishing
    }

    /**
     * Extras are read before the validity check. An invalid start finishes and returns before any
     * view exists, which is why update() guards on content being initialized.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        owner = intent.getStringExtra("actorId")
        room = intent.getStringExtra("roomId").orEmpty()
        token = app.account.state.value.session?.token
        // Tab precedence is saved state, then the intent extra, then "music", so rotation keeps
        // the tab the user chose.
        tab = savedInstanceState?.getString("tab") ?: intent.getStringExtra("tab") ?: "music"
        if (!valid()) {
            finish()
            return
        }

        ui = DesignSystem(this)
        val root = ui.column().apply { setBackgroundColor(0xFF070A12.toInt()) }
        setContentView(root)
        // On API 30 and above the layout draws edge to edge and pads the root by the system-bar
        // insets. Older versions keep the default window fitting.
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false)
            root.setOnApplyWindowInsetsListener { view, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
        }

        val header = ui.row().apply {
            setPaddingRelative(ui.dp(8f), ui.dp(8f), ui.dp(8f), ui.dp(8f))
            addView(ui.iconButton("arrow_left", "Back to room", 0xFFF2F5FB.toInt(), false) { finish() })
            addView(ui.text("Room activities", 18, 0xFFF2F5FB.toInt(), true), ui.weight())
            addView(
                ui.iconButton(
                    "refresh_cw",
                    "Refresh room activities",
                    0xFFA3ADC4.toInt(),
                    false,
                ) { scope.launch { app.activities.sync(true) } },
            )
        }
        ui.add(root, header)

        val tabs = ui.row().apply {
            setPaddingRelative(ui.dp(16f), 0, ui.dp(16f), ui.dp(6f))
        }
        musicTab = ui.segment("Music") {
            // Each tab handler clears rendered and calls update() at once, so the switch shows
            // without waiting for a state emission.
            tab = "music"
            rendered = ""
            update()
        }
        gameTab = ui.segment("Games") {
            tab = "games"
            rendered = ""
            update()
        }
        tabs.addView(musicTab, ui.weight())
        tabs.addView(gameTab, ui.weight())
        ui.add(root, tabs)

        status = ui.text("", 13, 0xFFA3ADC4.toInt(), false).apply {
            setPaddingRelative(ui.dp(16f), ui.dp(6f), ui.dp(16f), ui.dp(6f))
            // A polite live region has accessibility services announce status changes without
            // interrupting.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        ui.add(root, status)

        val scroll = ScrollView(this)
        content = ui.column().apply {
            setPaddingRelative(ui.dp(16f), ui.dp(8f), ui.dp(16f), ui.dp(20f))
        }
        scroll.addView(content)
        // Zero height with weight 1 makes the scroll area take all space between the status line
        // and the dock. -1 is MATCH_PARENT.
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))

        // The dock uses compact chrome chosen from the screen size in dp, and its exit callback
        // finishes this screen.
        dock = SettingsCallDock(
            ui,
            CallActionController(this),
            DesignSystem.compactChrome(
                resources.configuration.screenWidthDp,
                resources.configuration.screenHeightDp,
            ),
        ) { finish() }
        ui.add(root, dock.view)
    }

    /**
     * Validity is re-checked on each start because the session or room can change while the screen
     * is stopped.
     */
    override fun onStart() {
        super.onStart()
        if (isFinishing) return
        if (!valid()) {
            finish()
            return
        }
        // coroutineScope groups every collector under observers, so one cancel in onStop stops
        // them all.
        observers = scope.launch {
            coroutineScope {
                launch {
                    // Repeats the valid() checks against the emitted room state, except
                    // isFinishing, and finishes on any mismatch instead of rendering.
                    app.rooms.state.collect { roomState ->
                        if (
                            owner == null ||
                            owner != app.account.state.value.session?.userId ||
                            token != app.account.state.value.session?.token ||
                            app.account.state.value.status != SessionState.Status.SIGNED_IN ||
                            roomState.current?.id != room
                        ) {
                            finish()
                        } else {
                            update()
                        }
                    }
                }
                launch { app.activities.state.collect { update() } }
                launch { app.localMusic.collect { update() } }
                launch { collectAccountState() }
                launch { collectCallState() }
                launch { collectMediaGrant() }
                launch {
                    // Ticks every 500 ms while music exists and no drag is in progress. Position
                    // is not in the snapshot, so this loop alone keeps the bar and time moving.
                    while (isActive) {
                        delay(500)
                        if (
                            app.activities.state.value.music != null &&
                            !dragging
                        ) {
                            progress()
                        }
                    }
                }
            }
        }
        // A fresh sync on every start. It is outside observers, so onStop does not cancel it.
        scope.launch { app.activities.sync(true) }
    }

    /**
     * Stops all observers and closes any sheet so nothing renders or confirms while the screen is
     * hidden.
     */
    override fun onStop() {
        observers?.cancel()
        dialog?.dismiss()
        super.onStop()
    }

    /**
     * Cancelling the scope also cancels commands, syncs and removals still in flight.
     */
    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onSaveInstanceState(out: Bundle) {
        out.putString("tab", tab)
        super.onSaveInstanceState(out)
    }

    /**
     * Commands are dropped silently when the session or room no longer matches. Sent ones run on
     * scope and outlive onStop.
     */
    private fun command(event: String, payload: JSONObject = JSONObject()) {
        if (!valid()) return
        scope.launch { app.activities.command(event, payload) }
    }

    /**
     * Does nothing before onCreate has built content or once the screen is invalid. The status
     * line and tab states refresh on every call, but the page itself rebuilds only when the
     * snapshot differs.
     */
    private fun update() {
        if (!::content.isInitialized || !valid()) return
        val value = app.activities.state.value
        val local = app.localMusic.value
        // Precedence is the activities error, then the local music error, then the missing
        // boundary, busy and loading. For example, with no errors and both busy and loading true,
        // the status reads "Updating room activity".
        val message = value.error ?: local.error ?: when {
            value.boundary == null -> "Waiting for the room connection"
            value.busy -> "Updating room activity"
            value.loading -> "Refreshing activities"
            else -> ""
        }
        status.text = message
        status.visibility = if (message.isEmpty()) View.GONE else View.VISIBLE
        status.setTextColor(if (value.error == null && local.error == null) 0xFFA3ADC4.toInt() else 0xFFFF8090.toInt())
        val room = app.rooms.state.value.current
        // The viewer's role in the room participant list feeds the snapshot, so a role change
        // rebuilds controls whose enabled state depends on it.
        val role = room?.participants?.firstOrNull { it.id == owner }?.roomRole
        ui.segmentState(musicTab, tab == "music")
        ui.segmentState(gameTab, tab == "games")
        // Everything the page shows; the page is rebuilt only when this changes.
        val snapshot = listOf(
            tab,
            value.boundary,
            value.music?.revision,
            value.music?.track?.id,
            value.game?.id,
            value.game?.revision,
            System.identityHashCode(value.playlists),
            value.busy,
            value.loading,
            role,
            room?.musicAllowed,
            room?.uploadsAllowed,
            local.listening,
            local.error,
            queueLimit,
            playlistLimit,
            selectedPlaylist,
        ).toString()
        if (snapshot == rendered) return
        rendered = snapshot
        content.removeAllViews()
        // Old views are dropped before rebuilding so progress() never writes to detached widgets.
        seek = null
        time = null
        // Without a boundary the content stays empty and only the waiting status shows.
        if (value.boundary == null) return
        if (tab == "music") music(value) else games(value)
    }

    /**
     * False when there is no current room or no actor id. Otherwise RoomMusicPermissions.control
     * decides.
     */
    private fun canDJ(): Boolean {
        val room = app.rooms.state.value.current ?: return false
        val owner = owner ?: return false
        return RoomMusicPermissions.control(room, owner)
    }

    /**
     * Disabled buttons stay in the row but drop to 40% opacity, so layouts keep their shape.
     */
    private fun tool(
        parent: LinearLayout,
        icon: String,
        label: String,
        enabled: Boolean = true,
        action: () -> Unit,
    ) {
        val control = ui.iconButton(icon, label, 0xFF7FA8FF.toInt(), false) { action() }
        control.isEnabled = enabled
        control.alpha = if (enabled) 1f else 0.4f
        parent.addView(control)
    }

    /**
     * Builds, top to bottom, the now-playing row, transport buttons, seek bar and time, the listen
     * toggle and local volume, style segments, the queue, room tracks and shared playlists. The
     * local canDJ is also false while a command is busy.
     */
    private fun music(state: RoomActivitiesSnapshot) {
        val music = state.music
        val local = app.localMusic.value
        val canDJ = canDJ() && !state.busy

        val now = ui.row()
        now.addView(ui.iconTile("music", 24, 0xFF7FA8FF.toInt(), 0xFF1B2A52.toInt()), ui.params(48, 48))
        now.addView(ui.labels(music?.track?.name ?: "Nothing playing", if (music?.playing == true) "Playing with the room" else "Paused").apply {
            setPaddingRelative(ui.dp(12f), 0, 0, 0)
        }, ui.weight())
        ui.add(content, now)
        ui.gap(content, 12)

        val buttons = ui.row().apply { gravity = Gravity.CENTER }
        tool(buttons, "skip_back", "Previous room track", canDJ) {
            command("music:skip", JSONObject().put("direction", "prev"))
        }
        // Play or pause is chosen from state at render time and needs a track. The page rebuilds
        // when music.revision changes, which keeps the icon current.
        tool(
            buttons,
            if (music?.playing == true) "pause" else "play",
            if (music?.playing == true) "Pause for room" else "Play for room",
            canDJ && music?.track != null,
        ) { command(if (music?.playing == true) "music:pause" else "music:resume") }
        tool(buttons, "skip_forward", "Next room track", canDJ) {
            command("music:skip", JSONObject().put("direction", "next"))
        }
        tool(buttons, "shuffle", "Shuffle room queue", canDJ) { command("music:shuffle") }
        tool(buttons, "square", "Stop room music", canDJ) { command("music:stop") }
        ui.add(content, buttons)
        // Uses the permission-only check, so this hint appears for viewers without control, not
        // during busy periods.
        if (!canDJ()) ui.add(content, ui.text("The room DJ controls shared playback.", 12, 0xFFA3ADC4.toInt(), false))

        // The bar runs in per-mille of the track length. It is disabled when the duration is
        // missing or zero, because no offset could be computed.
        val seekBar = SeekBar(this).apply {
            max = 1_000
            minimumHeight = ui.dp(48f)
            contentDescription = "Room music position"
            isEnabled = canDJ && (music?.track?.durationMs ?: 0L) > 0L
            progressTintList = ColorStateList.valueOf(0xFF7FA8FF.toInt())
        }
        seek = seekBar
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(view: SeekBar, progress: Int, fromUser: Boolean) = Unit
            override fun onStartTrackingTouch(view: SeekBar) {
                dragging = true
            }

            override fun onStopTrackingTouch(view: SeekBar) {
                dragging = false
                val latest = app.activities.state.value.music
                // Seeks only if the same track is still loaded and control is still allowed, so a
                // late release cannot seek a different track. For example, a 240000 ms track
                // released at 250 sends 240000 × 250 / 1000000 = 60.0 seconds.
                if (latest?.track?.id == music?.track?.id && canDJ()) {
                    // Progress runs 0..1000; the offset is sent in seconds.
                    command(
                        "music:seek",
                        JSONObject().put(
                            "offset",
                            ((latest?.track?.durationMs ?: 0L) * view.progress.toLong()) / 1_000_000.0,
                        ),
                    )
                }
            }
        })
        ui.add(content, seekBar)
        val timeText = ui.text("", 12, 0xFFA3ADC4.toInt(), false)
        ui.add(content, timeText)
        time = timeText
        progress()
        ui.gap(content, 12)

        // Toggles RoomMusicService for this phone, passing the actor id. A start that throws
        // RuntimeException becomes a local error, which update() shows in the status line.
        val listen = ui.commandWithIcon(
            if (local.listening) "Stop listening on this phone" else "Listen on this phone",
            if (local.listening) "volume_x" else "volume_2",
            true,
        ) {
            if (!valid()) return@commandWithIcon
            if (app.localMusic.value.listening) {
                stopService(Intent(this, RoomMusicService::class.java))
            } else {
                try {
                    startForegroundService(
                        Intent(this, RoomMusicService::class.java)
                            .putExtra("actorId", owner),
                    )
                } catch (_: RuntimeException) {
                    app.localMusic.value = app.localMusic.value.copy(
                        error = "Open the room and try listening again.",
                    )
                }
            }
        }
        // Stopping is always possible while listening. Starting needs a current track.
        listen.isEnabled = local.listening || music?.track != null
        ui.add(content, listen)
        ui.add(content, ui.text("Music volume on this phone", 12, 0xFFA3ADC4.toInt(), false))
        val volume = SeekBar(this).apply {
            max = 100
            // Local volume is a 0..1 fraction mapped onto 0..100, so 0.35 shows as 35.
            progress = (local.volume * 100).toInt()
            contentDescription = "Local room music volume"
            minimumHeight = ui.dp(48f)
        }
        volume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(view: SeekBar, progress: Int, fromUser: Boolean) {
                // Only touches write back, so setting progress at build time cannot feed a loop.
                // Volume is not in the snapshot, so dragging does not rebuild the page.
                if (fromUser) app.localMusic.value = app.localMusic.value.copy(volume = progress / 100f)
            }

            override fun onStartTrackingTouch(view: SeekBar) = Unit
            override fun onStopTrackingTouch(view: SeekBar) = Unit
        })
        ui.add(content, volume)

        // Styles are laid out two per row, so an odd count leaves a single segment on the last
        // row.
        RoomMusic.styles.entries.chunked(2).forEach { row ->
            val line = ui.row()
            row.forEach { (id, name) ->
                val control = ui.segment(name) { command("music:style", JSONObject().put("style", id)) }
                control.isEnabled = canDJ
                ui.segmentState(control, music?.style == id)
                line.addView(control, ui.weight())
            }
            ui.add(content, line)
        }

        ui.section(content, "Queue", "")
        if (music?.queue.isNullOrEmpty()) ui.add(content, ui.text("No tracks in this room", 14, 0xFFA3ADC4.toInt(), false))
        // With 120 queued tracks, 50 show at first. One "More" tap raises the cap to 100, and
        // another raises it to 150, which shows all and hides the button.
        music?.queue.orEmpty().take(queueLimit).forEach { track ->
            val row = ui.row()
            row.addView(ui.labels(track.name, RecordedPlayback.time(track.durationMs)), ui.weight())
            tool(row, "play", "Play ${track.name}", canDJ) { command("music:play", JSONObject().put("trackId", track.id)) }
            ui.add(content, row)
            ui.divider(content)
        }
        if ((music?.queue?.size ?: 0) > queueLimit) {
            ui.add(content, ui.command("More queued tracks", false) {
                queueLimit += 50
                update()
            })
        }

        ui.section(content, "Room tracks", "")
        // In "rtu" mode a button sends rtu:deselect to return playback to room tracks.
        if (music?.mode == "rtu") {
            val standard = ui.commandWithIcon("Use room tracks", "music", false) {
                command("rtu:deselect")
            }
            standard.isEnabled = canDJ
            ui.add(content, standard)
            ui.gap(content, 8)
        }
        val selectedRoom = app.rooms.state.value.current
        // Upload is allowed only when a current room exists and RoomMusicPermissions.upload
        // agrees.
        val canUpload = selectedRoom?.let { RoomMusicPermissions.upload(it, owner ?: "") } ?: false
        val upload = ui.commandWithIcon("Upload audio", "upload", false) {
            // Validity is re-checked at tap time, and the upload screen gets the same actor and
            // room ids.
            if (valid()) {
                startActivity(
                    Intent(this, RoomMusicUploadActivity::class.java)
                        .putExtra("actorId", owner)
                        .putExtra("roomId", room),
                )
            }
        }
        upload.isEnabled = canUpload
        ui.add(content, upload)
        ui.gap(content, 8)
        // A missing storage figure is formatted as zero bytes.
        ui.add(content, ui.text(Formatter.formatShortFileSize(this, music?.storageUsed ?: 0L) + " stored in this room", 12, 0xFFA3ADC4.toInt(), false))
        if (!canUpload) {
            ui.add(content, ui.text("Audio uploads are disabled in this room.", 12, 0xFFEFC681.toInt(), false))
        }
        if (music?.customTracks.isNullOrEmpty()) {
            ui.add(content, ui.text("No room tracks", 14, 0xFFA3ADC4.toInt(), false))
        }
        // This list shares queueLimit with the queue, so "More room tracks" also lengthens the
        // queue list.
        music?.customTracks.orEmpty().take(queueLimit).forEach { track ->
            val linked = track.source == "rtu"
            val row = ui.row()
            val labels = ui.column()
            ui.add(labels, ui.text(track.name, 14, 0xFFF2F5FB.toInt(), true).apply {
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            })
            ui.add(labels, ui.text(listOfNotNull(if (linked) "Shared playlist" else track.uploadedBy, RecordedPlayback.time(track.durationMs)).joinToString(" · "), 12, 0xFFA3ADC4.toInt(), false))
            row.addView(labels, ui.weight())
            // Room tracks can be played only in "custom" mode.
            tool(
                row,
                "play",
                "Play ${if (linked) "linked" else "uploaded"} ${track.name}",
                canDJ && music?.mode == "custom",
            ) { command("music:play", JSONObject().put("trackId", track.id)) }
            // The remove button appears only where RoomMusicPermissions.remove allows it. Its
            // enabled state depends only on the busy flag, not on DJ control.
            if (
                selectedRoom != null &&
                music != null &&
                RoomMusicPermissions.remove(selectedRoom, owner ?: "", music, track.id)
            ) {
                tool(
                    row,
                    "trash_2",
                    "Remove ${if (linked) "linked" else "uploaded"} ${track.name}",
                    !state.busy,
                ) { confirmTrackRemoval(track) }
            }
            ui.add(content, row)
            ui.divider(content)
        }
        if ((music?.customTracks?.size ?: 0) > queueLimit) {
            ui.add(content, ui.command("More room tracks", false) {
                queueLimit += 50
                update()
            })
        }

        ui.section(content, "Shared playlists", "")
        if (state.playlists.isEmpty()) {
            ui.add(content, ui.text(if (state.loading) "Loading playlists" else "No shared playlists available", 14, 0xFFA3ADC4.toInt(), false))
        }
        // Resolved on each rebuild, so a playlist that disappears returns the view to the list
        // without clearing selectedPlaylist.
        val selected = state.playlists.firstOrNull { it.id == selectedPlaylist }
        if (selected == null) {
            state.playlists.forEach { playlist ->
                val row = ui.row()
                row.addView(ui.iconTile("music", 20, 0xFF7FA8FF.toInt(), 0xFF1B2A52.toInt()), ui.params(36, 36))
                row.addView(ui.labels(playlist.name, "${playlist.tracks.size} tracks").apply { setPaddingRelative(ui.dp(10f), 0, 0, 0) }, ui.weight())
                tool(row, "chevron_right", "Open playlist ${playlist.name}") {
                    // Opening a playlist resets its paging to the first 50 tracks.
                    selectedPlaylist = playlist.id
                    playlistLimit = 50
                    update()
                }
                ui.add(content, row)
                ui.divider(content)
            }
        } else {
            ui.add(content, ui.commandWithIcon("All playlists", "arrow_left", false) {
                selectedPlaylist = null
                update()
            })
            ui.gap(content, 12)
            ui.add(content, ui.text(selected.name, 16, 0xFFF2F5FB.toInt(), true))
            // Shared playlist tracks are paged by playlistLimit, independent of queueLimit.
            selected.tracks.take(playlistLimit).forEach { track ->
                val row = ui.row()
                row.addView(ui.labels(track.name, RecordedPlayback.time(track.durationMs)), ui.weight())
                tool(row, "play", "Play ${track.name} from ${selected.name}", canDJ) {
                    command("rtu:select", JSONObject().put("playlistId", selected.id).put("trackId", track.id))
                }
                tool(row, "plus", "Add ${track.name} to room queue", canDJ) {
                    command("rtu:add_track", JSONObject().put("playlistId", selected.id).put("trackId", track.id))
                }
                ui.add(content, row)
            }
            if (selected.tracks.size > playlistLimit) {
                ui.add(content, ui.command("More playlist tracks", false) {
                    playlistLimit += 50
                    update()
                })
            }
        }
    }

    /**
     * Reads the position for the current elapsedRealtime and maps it onto the 0..1000 bar. A
     * position of 90000 ms in a 180000 ms track gives 500. A zero length shows 0 and avoids
     * dividing by zero.
     */
    private fun progress() {
        val music = app.activities.state.value.music ?: return
        if (dragging) return
        val current = music.position(SystemClock.elapsedRealtime())
        val length = music.track?.durationMs ?: 0L
        seek?.progress = if (length > 0) ((current * 1_000L) / length).toInt() else 0
        time?.text = "${RecordedPlayback.time(current)} / ${RecordedPlayback.time(length)}"
    }

    /**
     * With no game, lists one create button per game type. Otherwise it renders from the game's
     * JSON value, where getJSONArray and getJSONObject throw if "players" or "state" is missing.
     */
    private fun games(state: RoomActivitiesSnapshot) {
        val game = state.game
        if (game == null) {
            ui.add(content, ui.text("Start a room game", 18, 0xFFF2F5FB.toInt(), true))
            ui.gap(content, 12)
            RoomGame.types.forEach { (id, name) ->
                val control = ui.commandWithIcon(name, "gamepad", false) { command("room:game_create", JSONObject().put("gameType", id)) }
                control.isEnabled = !state.busy
                ui.add(content, control)
                ui.gap(content, 10)
            }
            return
        }

        val snapshot = game.value
        val playerItems = snapshot.getJSONArray("players")
        val gameState = snapshot.getJSONObject("state")
        // selectedSquare is not in the snapshot, so this reset takes effect on the next rebuild
        // caused by a new id or revision.
        if (selectedGame != game.id || selectedRevision != game.revision) {
            selectedGame = game.id
            selectedRevision = game.revision
            selectedSquare = null
        }
        ui.add(content, ui.text(snapshot.optString("label", game.type), 20, 0xFFF2F5FB.toInt(), true))
        ui.gap(content, 8)
        // Chess stores the mover under turnPlayerId and other games under currentPlayerId.
        // optString gives "" when the key is absent, which matches no player.
        val currentUser = gameState.optString(if (game.type == "chess") "turnPlayerId" else "currentPlayerId")
        val players = (0 until playerItems.length()).map { playerItems.getJSONObject(it) }
        val currentName = players.firstOrNull { it.optString("userId") == currentUser }?.optString("username")
        // Any status other than "playing" or "finished" is treated as the lobby.
        val turn = when {
            game.status == "playing" -> if (currentUser == owner) "Your turn" else "${currentName ?: "Player"}'s turn"
            game.status == "finished" -> "Finished: ${gameState.optString("result", "Game ended")}"
            else -> "Waiting for players"
        }
        ui.add(content, ui.text(turn, 14, if (currentUser == owner) 0xFF5CDDB0.toInt() else 0xFFA3ADC4.toInt(), true))
        ui.gap(content, 12)

        val joinRow = ui.column()
        // Join shows for non-players in the lobby while players are below maxPlayers. A missing
        // maxPlayers reads as 0, so the button never shows.
        if (!snapshot.optBoolean("viewerIsPlayer") && game.status == "lobby" && playerItems.length() < snapshot.optInt("maxPlayers")) {
            val join = ui.commandWithIcon("Join game", "user_plus", true) { command("room:game_join") }
            join.isEnabled = !state.busy
            ui.add(joinRow, join)
        }
        if (snapshot.optBoolean("viewerIsHost") && game.status == "lobby") {
            val start = ui.command("Start game", true) { gameAction("start") }
            // Start needs at least minPlayers, which defaults to 2 when absent.
            start.isEnabled = !state.busy && playerItems.length() >= snapshot.optInt("minPlayers", 2)
            ui.add(joinRow, start)
        }
        ui.add(content, joinRow)

        for (index in 0 until playerItems.length()) {
            val player = playerItems.getJSONObject(index)
            // Each game type shows a different per-player detail: board position, piece color, or
            // hand size.
            val detail = when (game.type) {
                "snakes" -> "Position ${player.optInt("position")}"
                "chess" -> if (player.optString("color") == "w") "White" else "Black"
                else -> "${player.optInt("handCount")} cards"
            }
            ui.add(content, ui.text("${player.optString("username")} - $detail", 12, 0xFFA3ADC4.toInt(), false))
        }
        ui.gap(content, 14)

        when (game.type) {
            "chess" -> NativeRoomGameViews.chess(this, ui, content, game, selectedSquare, state.busy) { from, to, promotion ->
                if (to == null) {
                    // A pick with no target only selects a square. Clearing rendered is needed
                    // because the selection is not part of the snapshot.
                    selectedSquare = from
                    rendered = ""
                    update()
                } else if (promotion) {
                    // A promotion first asks for the piece and then sends its letter with the
                    // move.
                    choose("Promote pawn", listOf("q" to "Queen", "r" to "Rook", "b" to "Bishop", "n" to "Knight")) {
                        gameAction("move", JSONObject().put("from", from).put("to", to).put("promotion", it))
                        selectedSquare = null
                    }
                } else {
                    gameAction("move", JSONObject().put("from", from).put("to", to))
                    // Clearing the selection does not rebuild by itself. The page redraws when the
                    // move produces a new revision.
                    selectedSquare = null
                }
            }

            "snakes" -> {
                NativeRoomGameViews.snakes(ui, content, game)
                ui.gap(content, 12)
                val roll = ui.commandWithIcon("Roll dice", "gamepad", true) { gameAction("roll") }
                // Rolling is allowed only during play, on the viewer's own turn, while no command
                // is busy.
                roll.isEnabled = !state.busy && game.status == "playing" && currentUser == owner
                ui.add(content, roll)
            }

            else -> NativeRoomGameViews.cards(ui, content, game, state.busy) { type, card ->
                if (card?.optString("type") in setOf("wild", "wild4")) {
                    // Wild cards ask for a color before playing. Other actions send their type
                    // with an optional card id.
                    choose("Choose a color", listOf("red" to "Red", "yellow" to "Yellow", "green" to "Green", "blue" to "Blue")) {
                        gameAction("play", JSONObject().put("cardId", card!!.getString("id")).put("color", it))
                    }
                } else {
                    gameAction(
                        type,
                        JSONObject().apply { card?.let { put("cardId", it.getString("id")) } },
                    )
                }
            }
        }

        ui.gap(content, 16)
        // Resign appears only for chess players while a game is in progress, and goes through a
        // confirmation sheet.
        if (game.status == "playing" && game.type == "chess" && snapshot.optBoolean("viewerIsPlayer")) {
            ui.add(content, ui.destructiveCommand("Resign") {
                confirm("Resign this game?") { gameAction("resign") }
            })
        }
        if (snapshot.optBoolean("viewerIsHost") && game.status == "finished") {
            ui.add(content, ui.commandWithIcon("Play again", "refresh_cw", true) { gameAction("reset") })
        }
        if (snapshot.optBoolean("viewerIsPlayer")) {
            ui.gap(content, 8)
            ui.add(content, ui.command("Leave game", false) {
                confirm("Leave this game? The room call will continue.") { command("room:game_leave") }
            })
        }
        if (snapshot.optBoolean("viewerIsHost")) {
            ui.gap(content, 8)
            ui.add(content, ui.destructiveCommand("End room game") {
                confirm("End this game for everyone?") { command("room:game_close") }
            })
        }
    }

    /**
     * The string round-trip copies extra, so the caller's object is never changed. For example,
     * gameAction("move", {from, to}) sends room:game_action with action {from, to, type: "move"}.
     */
    private fun gameAction(type: String, extra: JSONObject = JSONObject()) {
        val action = JSONObject(extra.toString()).put("type", type)
        command("room:game_action", JSONObject().put("action", action))
    }

    /**
     * Captures the boundary when the sheet opens. Removal runs only if the screen is still valid
     * and the boundary is unchanged. It calls removeTrack directly, not through command().
     */
    private fun confirmTrackRemoval(track: MusicTrack) {
        val boundary = app.activities.state.value.boundary
        val body = ui.column()
        val qualifier = if (track.source == "rtu") {
            " from this room's queue? The shared playlist and its audio file will stay available. If this room copy is playing, playback will stop for everyone."
        } else {
            " and its uploaded file from this room? If it is playing, playback will stop for everyone."
        }
        ui.add(body, ui.text("Remove ${track.name}$qualifier", 15, 0xFFF2F5FB.toInt(), false))
        ui.gap(body, 16)
        ui.add(body, ui.command("Keep track", false) { dialog?.dismiss() })
        ui.gap(body, 8)
        ui.add(body, ui.destructiveCommand("Remove track") {
            dialog?.dismiss()
            if (!valid() || boundary != app.activities.state.value.boundary) return@destructiveCommand
            scope.launch { app.activities.removeTrack(track.id) }
        })
        sheet("Remove from room", body)
    }

    /**
     * Captures the boundary and game id when opened. A pick is applied only if the screen is valid
     * and both still match, so a choice for an ended or replaced game is ignored.
     */
    private fun choose(title: String, choices: List<Pair<String, String>>, picked: (String) -> Unit) {
        val boundary = app.activities.state.value.boundary
        val gameId = app.activities.state.value.game?.id
        val body = ui.column()
        choices.forEach { (value, label) ->
            ui.add(body, ui.command(label, false) {
                dialog?.dismiss()
                if (valid() && boundary == app.activities.state.value.boundary && gameId == app.activities.state.value.game?.id) picked(value)
            })
            ui.gap(body, 8)
        }
        sheet(title, body)
    }

    /**
     * Uses the same boundary and game id guard as choose(), so a confirmation left open across a
     * game change does nothing.
     */
    private fun confirm(title: String, action: () -> Unit) {
        val body = ui.column()
        val boundary = app.activities.state.value.boundary
        val gameId = app.activities.state.value.game?.id
        ui.add(body, ui.text(title, 15, 0xFFF2F5FB.toInt(), false))
        ui.gap(body, 16)
        ui.add(body, ui.destructiveCommand("Confirm") {
            dialog?.dismiss()
            if (valid() && boundary == app.activities.state.value.boundary && gameId == app.activities.state.value.game?.id) action()
        })
        sheet("Confirm", body)
    }

    /**
     * Replaces any open sheet and records the new one so onStop can dismiss it. The close button
     * dismisses this window specifically, even if a later sheet replaced it.
     */
    private fun sheet(title: String, box: LinearLayout) {
        dialog?.dismiss()
        val window = Dialog(this)
        dialog = window
        val header = ui.row().apply {
            setPaddingRelative(ui.dp(16f), ui.dp(8f), ui.dp(8f), ui.dp(8f))
            addView(ui.heading(title, 18), ui.weight())
            addView(ui.iconButton("x", "Close $title", 0xFFA3ADC4.toInt(), false) { window.dismiss() })
        }
        val body = ui.column().apply {
            setPaddingRelative(ui.dp(16f), 0, ui.dp(16f), ui.dp(16f))
        }
        ui.add(body, box)
        NativeDialog.show(ui, window, body, Gravity.BOTTOM, header)
    }
}
