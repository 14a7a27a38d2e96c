/*
 * Builds a user's profile screen inside a given LinearLayout from a SocialSnapshot, adding views
 * in a fixed order: banner, avatar and name header, presence line, an edit button on the user's
 * own profile, bio, time summary, played games and posts. render reads the snapshot's JSON objects
 * and builds every view through the DesignSystem helpers. It keeps no state of its own, so showing
 * newer data means calling it again with a fresh snapshot. Post actions and paging requests go
 * back to the caller through the optional PostController and paging callback. duration formats the
 * millisecond counts used by both history sections.
 */
package ir.alrelix.mobile

import android.content.Intent
import android.view.Gravity
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import ir.alrelix.mobile.data.SocialSnapshot
import ir.alrelix.mobile.model.ProfileFraming
import ir.alrelix.mobile.model.PublicUser
import org.json.JSONArray

object ProfileContent {
    fun render(
        activity: ComponentActivity,
        ui: DesignSystem,
        target: LinearLayout,
        state: SocialSnapshot,
        posts: PostController? = null,
        paging: ((Boolean) -> Unit)? = null,
        busy: Set<String> = emptySet(),
        actions: (() -> Unit)? = null
    ) {
        val profile = state.profile
        // Without a profile or its "user" object, only a status line is added and render returns,
        // so the history and posts sections stay hidden until the profile loads.
        val user = profile?.optJSONObject("user") ?: run {
            ui.add(target, ui.text(if (state.profileLoading) "Loading profile" else "Profile unavailable", 15, -6050364, false))
            return
        }
        val identity = PublicUser.parse(user)
        (user.opt("bannerUrl") as? String)?.takeIf { it.isNotBlank() }?.let { banner ->
            target.addView(NativeImageView(activity, ui, banner, 960, "${identity.name}'s banner", crop = true, framing = ProfileFraming.from(user), aspect = 7.0 / 3.0), ui.params(-1, -2))
            ui.gap(target, 16)
        }
        // Stack the header vertically for large text or narrow screens.
        val stackHeader = activity.resources.configuration.fontScale >= 1.3f || activity.resources.configuration.screenWidthDp < 360
        // stackHeader also chooses the layout of each played-games row further down, so changing
        // these thresholds changes both places.
        val headerRow = if (stackHeader) ui.column() else ui.row()
        headerRow.gravity = Gravity.CENTER_VERTICAL
        headerRow.addView(
            NativeImageView(activity, ui, identity.animatedAvatar ?: identity.avatar, 64, identity.name, avatar = true),
            ui.params(64, 64)
        )
        val titles = ui.column()
        // In the stacked column the avatar sits above the titles instead of beside them, so no
        // leading gap is needed.
        titles.setPaddingRelative(if (stackHeader) 0 else ui.dp(12f), 0, 0, 0)
        ui.add(titles, ui.text(identity.name, 21, -854533, true))
        ui.gap(titles, 4)
        ui.add(titles, ui.text("@${identity.username}", 13, -6050364, false))
        if (stackHeader) {
            ui.gap(headerRow, 12)
        }
        headerRow.addView(titles, if (stackHeader) ui.params(-1, -2) else ui.weight())
        ui.add(target, headerRow)
        ui.gap(target, 14)
        ui.add(target, ProfilePresenceLine(activity, ui, user))
        // The edit button appears only when the current session's userId equals the id parsed from
        // this profile.
        val own = (activity.application as NativeApplication).account.state.value.session?.userId == identity.id
        if (own) {
            ui.gap(target, 12)
            ui.add(target, ui.commandWithIcon("Edit profile", "pencil", false) {
                activity.startActivity(Intent(activity, AccountSettingsActivity::class.java).putExtra("page", "profile"))
            })
        }
        if (identity.bio.isNotBlank()) {
            ui.gap(target, 20)
            ui.add(target, ui.text(identity.bio, 15, -854533, false).apply { setTextIsSelectable(true) })
        }
        // The callback runs at this point in the build, between the bio and the history section,
        // so any views it adds to the same layout appear there.
        actions?.invoke()
        ui.section(target, "Time on Zand", "")
        val summary = state.history?.optJSONObject("summary")
        if (summary == null) {
            // historyError wins over every other message; an explicit "available": false means
            // private, and a history that is still missing while the profile loads counts as
            // loading.
            val message = state.historyError ?: when {
                state.history?.optBoolean("available") == false -> "History is private."
                state.profileLoading -> "Loading history"
                else -> "History unavailable"
            }
            ui.add(target, ui.text(message, 14, -6050364, false))
        } else {
            listOf(
                Triple("Connected", "connectedMs", "wifi"),
                Triple("In rooms", "roomMs", "users"),
                Triple("Gaming", "gameMs", "gamepad")
            ).forEach { (label, key, icon) ->
                val row = ui.row()
                row.setPaddingRelative(0, ui.dp(10f), 0, ui.dp(10f))
                val iconView = ui.icon(icon, 19, -6050364)
                row.addView(iconView, ui.params(32, 32))
                val value = ui.text(duration(summary.optLong(key)), 17, -854533, true).apply {
                    fontFeatureSettings = "'tnum' 1"
                }
                // Unlike stackHeader, this checks only the font scale, so narrow screens at normal
                // text size keep the label and value side by side.
                val narrow = activity.resources.configuration.fontScale >= 1.3f
                if (narrow) {
                    val durationText = ui.column()
                    ui.add(durationText, ui.text(label, 14, -6050364, false))
                    ui.gap(durationText, 5)
                    ui.add(durationText, value)
                    row.addView(durationText, ui.weight())
                } else {
                    row.addView(ui.text(label, 14, -6050364, false), ui.weight())
                    value.setPaddingRelative(ui.dp(10f), 0, 0, 0)
                    row.addView(value)
                }
                ui.add(target, row)
                ui.insetDivider(target, 32)
            }
        }
        // A missing "games" array counts as empty, which skips the whole section.
        val games = state.history?.optJSONArray("games") ?: JSONArray()
        if (games.length() > 0) {
            ui.section(target, "Played games", "")
            // Shows at most the first 20 entries, whatever the array length.
            for (index in 0 until minOf(games.length(), 20)) {
                val game = games.getJSONObject(index)
                val row = ui.row()
                row.setPaddingRelative(0, ui.dp(10f), 0, ui.dp(10f))
                val name = game.optString("name", "Game")
                val symbol = GameVisual.icon(name)
                // The tile's tint depends on whether GameVisual.icon returned "gamepad" for this
                // name; every other symbol gets 0.
                row.addView(
                    ui.iconTile(
                        symbol,
                        20,
                        if (symbol == "gamepad") -8410881 else 0,
                        -15920608
                    ),
                    ui.params(36, 36)
                )
                val nameView = ui.text(name, 14, -854533, true)
                val durationView = ui.text(duration(game.optLong("durationMs")), 13, -6050364, false).apply {
                    fontFeatureSettings = "'tnum' 1"
                }
                if (stackHeader) {
                    val labels = ui.column()
                    labels.setPaddingRelative(ui.dp(12f), 0, ui.dp(8f), 0)
                    ui.add(labels, nameView)
                    ui.gap(labels, 4)
                    ui.add(labels, durationView)
                    row.addView(labels, ui.weight())
                } else {
                    nameView.setPaddingRelative(ui.dp(12f), 0, ui.dp(8f), 0)
                    row.addView(nameView, ui.weight())
                    row.addView(durationView)
                }
                ui.add(target, row)
            }
        }
        if (posts != null) {
            ui.section(target, "Posts", "")
            // The error shows above any posts already loaded, and its retry passes false to
            // paging, while loading older posts passes true.
            state.profilePostsError?.let { error ->
                ui.add(target, ui.text(error, 14, -32624, false))
                ui.gap(target, 8)
                ui.add(target, ui.command("Retry posts", false) { paging?.invoke(false) })
            }
            // The empty-state text tells loading apart from an empty result and can appear
            // together with the error above.
            if (state.profilePosts.isEmpty()) {
                ui.add(target, ui.text(if (state.profileLoading || state.profilePostsLoading) "Loading posts" else "No posts to show", 14, -6050364, false))
            }
            // A post counts as busy when its "id" string is in busy, and that flag goes to
            // PostContent.render.
            state.profilePosts.forEach { PostContent.render(activity, ui, target, it, posts, it.optString("id") in busy) }
            if (state.hasOlderProfilePosts) {
                ui.gap(target, 12)
                // While posts are loading, the button stays visible but is disabled and shows a
                // loading label, so a second page request can't start.
                ui.add(target, ui.command(if (state.profilePostsLoading) "Loading posts" else "Load older posts", false) {
                    paging?.invoke(true)
                }.apply { isEnabled = !state.profilePostsLoading })
            }
        }
    }

    internal fun duration(ms: Long): String {
        // Negative input is clamped before dividing, and whole minutes are kept. For example,
        // 59,999 ms gives 0 minutes, so "Less than 1m"; 5,400,000 ms gives 90 minutes, so "1h
        // 30m"; zero or negative input returns "0m".
        val minutes = ms.coerceAtLeast(0) / 60_000
        if (ms <= 0) {
            return "0m"
        }
        if (minutes == 0L) {
            return "Less than 1m"
        }
        return if (minutes >= 60) "${minutes / 60}h ${minutes % 60}m" else "${minutes}m"
    }
}
