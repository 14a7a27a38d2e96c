/*
 * Shows a user's profile to the signed-in account and lets it change its friendship with that
 * user. onCreate checks the launching intent against the current session, then builds a header, a
 * scrolling column capped in width, and a call dock. onStart launches startProfileObservers in the
 * activity scope, and onStop cancels them and dismisses any open dialog. render rebuilds the
 * column only when a fingerprint of the SocialSnapshot changes, hands most of the drawing to
 * ProfileContent, and adds relationship buttons whose actions run one at a time through execute.
 */
package ir.alrelix.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import ir.alrelix.mobile.call.CallActionController
import ir.alrelix.mobile.data.SocialRepository
import ir.alrelix.mobile.data.SocialSnapshot
import ir.alrelix.mobile.model.PublicUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class ProfileActivity : LiveVideoHostActivity() {
    /**
     * SupervisorJob keeps one failed child from cancelling the others; every job here ends when
     * onDestroy cancels the scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val app get() = application as NativeApplication
    internal lateinit var repository: SocialRepository
    private lateinit var ui: DesignSystem
    internal lateinit var posts: PostController
    private lateinit var root: LinearLayout
    private lateinit var content: LinearLayout
    internal lateinit var dock: SettingsCallDock
    /**
     * Every action first compares this to the session's userId, so the screen stops acting once
     * another account, or none, is signed in.
     */
    internal var owner: String? = null
    internal var token: String? = null
    internal var selected = ""
    /**
     * Holds the last rendered fingerprint; an empty value makes the next render rebuild.
     */
    private var rendered = ""
    private var observers: Job? = null
    private var mutation: Job? = null
    private var dialog: AlertDialog? = null
    internal var refreshPending = false

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        ui = DesignSystem(this)
        owner = intent.getStringExtra("actorId")
        selected = intent.getStringExtra("userId").orEmpty()
        // The id must be 1 to 128 letters, digits, underscores or hyphens, so "a b" or an empty id
        // closes the screen before any view is built.
        if (owner == null || owner != app.account.state.value.session?.userId || !selected.matches(Regex("[A-Za-z0-9_-]{1,128}"))) { finish(); return }
        token = app.account.state.value.session?.token
        repository = app.profileRepository()
        // Clearing rendered forces a rebuild even when the snapshot's fingerprint is unchanged.
        posts = PostController(this, ui, redraw = { rendered = ""; render(repository.state.value) })
        root = ui.column().apply { setBackgroundColor(0xff070a12.toInt()) }
        setContentView(root)
        // On API 30 and later the root draws behind the system bars and pads itself by their
        // insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { window.setDecorFitsSystemWindows(false); root.setOnApplyWindowInsetsListener { view, insets -> val bars = insets.getInsets(WindowInsets.Type.systemBars()); view.setPadding(bars.left, bars.top, bars.right, bars.bottom); insets } }
        ui.add(root, ui.row().apply {
            setPaddingRelative(ui.dp(8f), ui.dp(8f), ui.dp(12f), ui.dp(8f))
            addView(ui.iconButton("arrow_left", "Back to Zand", 0xfff2f5fb.toInt(), false) { finish() })
            addView(ui.text("Profile", 19, 0xfff2f5fb.toInt(), true), ui.weight())
            addView(ui.iconButton("refresh_cw", "Refresh profile", 0xffa3adc4.toInt(), false) { reload() })
        })
        root.addView(ScrollView(this).apply {
            addView(FrameLayout(this@ProfileActivity).apply {
                content = ui.column().apply { setPaddingRelative(ui.dp(16f), ui.dp(8f), ui.dp(16f), ui.dp(16f)) }
                addView(content, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_HORIZONTAL))
                // Caps the column at 720dp, so a 1000dp-wide frame gets a centered 720dp column;
                // params are reassigned only on change, so each layout does not request another.
                addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ -> val width = minOf(right - left, ui.dp(720f)); if (content.layoutParams.width != width) content.layoutParams = content.layoutParams.apply { this.width = width } }
            })
        }, LinearLayout.LayoutParams(-1, 0, 1f))
        dock = SettingsCallDock(ui, CallActionController(this)) { finish() }
        ui.add(root, dock.view)
    }

    override fun onStart() {
        super.onStart()
        if (isFinishing) return
        // coroutineScope keeps observers active until every child started on it ends, so
        // cancelling observers stops them all.
        observers = scope.launch { coroutineScope { startProfileObservers(this) } }
    }

    override fun onStop() {
        observers?.cancel()
        observers = null
        dialog?.dismiss()
        if (::posts.isInitialized) posts.close()
        super.onStop()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    internal fun reload() {
        // Ignores the refresh while a load is already running or the session has changed.
        if (owner != app.account.state.value.session?.userId || repository.state.value.loading) return
        scope.launch { repository.loadProfile(selected) }
    }

    internal fun render(state: SocialSnapshot) {
        if (owner != app.account.state.value.session?.userId) { finish(); return }
        // Skip rebuilding the views when nothing shown has changed
        val fingerprint = listOf(state.profile?.toString(), state.history?.toString(), state.error, state.historyError, state.loading, state.profileBusy, state.profilePosts.map { it.toString() }, state.profilePostsLoading, state.profilePostsError, state.hasOlderProfilePosts, app.posts.state.value.busy).toString()
        if (fingerprint == rendered) return
        rendered = fingerprint
        content.removeAllViews()
        state.error?.let { ui.add(content, ui.text(it, 14, 0xffff8090.toInt(), false)); ui.gap(content, 12) }
        // The lambda loads profile posts in this scope and passes through the flag ProfileContent
        // gives it.
        ProfileContent.render(this, ui, content, state, posts, { restored -> scope.launch { repository.loadProfilePosts(restored) } }, app.posts.state.value.busy) { relationshipControls(state) }
    }

    private fun relationshipControls(state: SocialSnapshot) {
        val user = state.profile?.optJSONObject("user")?.let { PublicUser.parse(it) } ?: return
        ui.gap(content, 24)
        // On the owner's own profile a settings entry replaces the friendship controls.
        if (selected == owner) { ui.add(content, ui.command(getString(R.string.settings_title), true) { startActivity(Intent(this, SettingsActivity::class.java)) }); return }
        val status = state.profile?.optString("friendStatus").orEmpty()
        if (status == "friends") {
            ui.add(content, ui.command("Message", true) {
                if (owner == app.account.state.value.session?.userId) {
                    // Returns the peer as a JSON string with the actor id; missing avatars become
                    // JSON null so their keys stay present.
                    setResult(Activity.RESULT_OK, Intent().putExtra("actorId", owner).putExtra("peer", JSONObject().put("userId", user.id).put("username", user.username).put("nickname", user.name).put("bio", user.bio).put("avatarUrl", user.avatar ?: JSONObject.NULL).put("animatedAvatarUrl", user.animatedAvatar ?: JSONObject.NULL).toString()))
                    finish()
                }
            })
            ui.gap(content, 12)
            // Removing needs confirmation; a friendStatus other than the five handled values shows
            // no buttons.
            action("Remove friend", "remove", state, confirm = true)
        } else when (status) {
            "none" -> action("Add friend", "add", state)
            "sent" -> action("Cancel friend request", "cancel", state)
            "received" -> {
                action("Accept friend request", "accept", state)
                ui.gap(content, 12)
                action("Decline friend request", "decline", state, confirm = true)
            }
        }
    }

    private fun action(label: String, id: String, state: SocialSnapshot, confirm: Boolean = false) {
        // The second argument is true only for add and accept; every button is disabled while the
        // profile loads or is busy.
        ui.add(content, ui.command(label, id == "add" || id == "accept") {
            if (confirm) {
                // Remove and decline ask first; the dialog is kept so onStop can dismiss it.
                dialog = AlertDialog.Builder(this).setTitle(label).setMessage("This changes your friendship on Zand.").setNegativeButton("Cancel", null).setPositiveButton("Confirm") { _, _ -> execute(id) }.show()
            } else {
                execute(id)
            }
        }.apply { isEnabled = !state.loading && !state.profileBusy })
    }

    private fun execute(id: String) {
        // Allows one friend action at a time; a tap while one is active is dropped.
        if (owner != app.account.state.value.session?.userId || mutation?.isActive == true) return
        mutation = scope.launch {
            // Conversations refresh only when friendAction reports success.
            if (repository.friendAction(id)) {
                app.social.refreshConversations()
            }
        }
    }

}
