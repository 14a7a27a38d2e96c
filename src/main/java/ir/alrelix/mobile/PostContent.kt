/*
 * Builds the view for one post from a JSON object and appends it, then a divider, to a target
 * column. PostCard.parse turns the JSON into typed fields, DesignSystem helpers create and style
 * each view, and user taps call back into PostController, which also reports whether a spoiler is
 * revealed and whether saving is available. Sections are added in a fixed order: header, body or
 * spoiler notice, reaction chips, then the action bar. When busy is true, the options, reaction
 * chip, react and save controls are disabled, while the profile, media, play and reply controls
 * stay usable.
 */
package ir.alrelix.mobile

import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import ir.alrelix.mobile.model.PostFields
import ir.alrelix.mobile.model.PostCard
import java.text.DateFormat
import java.util.Date
import org.json.JSONObject

object PostContent {
  fun render(activity: ComponentActivity, ui: DesignSystem, target: LinearLayout, value: JSONObject, controller: PostController, busy: Boolean = false) {
    // runCatching turns any parse exception into null, so malformed JSON shows a placeholder line
    // instead of throwing out of render.
    val post = runCatching { PostCard.parse(value) }.getOrNull()
    if (post == null) {
      ui.add(target, ui.text("Post unavailable", 14, -6050364, false))
      return
    }
    val row = ui.column().apply { setPaddingRelative(0, ui.dp(12f), 0, ui.dp(12f)) }
    val header = ui.row()
    header.addView(NativeImageView(activity, ui, post.avatar, 36, post.author, true), ui.params(36, 36))
    // The subtitle shows "Friends" only for the exact value "friends" and "Public" for anything
    // else; the date is appended only when at > 0, so at = 0 gives just "Public". Date(post.at)
    // reads at as epoch milliseconds.
    val textWrap = ui.labels(post.author, (if (post.visibility == "friends") "Friends" else "Public") + (if (post.at > 0) " · " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(post.at)) else ""))
    textWrap.setPaddingRelative(ui.dp(10f), 0, 0, 0)
    header.addView(textWrap, ui.weight())
    ui.action(textWrap, "View profile of ${post.author}") { controller.profile(post.authorId) }
    header.addView(ui.iconButton("ellipsis", "Post options: ${post.id}", -6050364, false) { controller.options(value) }.apply { isEnabled = !busy })
    ui.add(row, header)
    ui.gap(row, 12)
    // A spoiler post stays hidden until the controller reports its id as revealed, and the reveal
    // command only calls controller.reveal.
    val hidden = post.spoiler && !controller.isRevealed(post.id)
    // The label is used inside accessibility descriptions. It is the first 70 characters of the
    // text with newlines turned into spaces; if that is blank, the first media name cut to 70
    // characters; if that is also blank, "post". Hidden posts use "spoiler post" so their text
    // does not appear in descriptions.
    val postLabel = if (!hidden) post.text.take(70).replace('\n', ' ').ifBlank { post.media.firstOrNull()?.name?.take(70).orEmpty().ifBlank { "post" } } else "spoiler post"
    if (hidden) {
      ui.add(row, ui.text("Spoiler", 15, -6050364, true))
      ui.gap(row, 12)
      ui.add(row, ui.command("Reveal spoiler", false) { controller.reveal(post.id) })
    } else {
      if (post.text.isNotBlank()) ui.add(row, ui.text(post.text, 15, -854533, false).apply { setTextIsSelectable(true) })
      post.media.forEachIndexed { index, item ->
        ui.gap(row, 12)
        if (item.type == "image") {
          val view = NativeImageView(activity, ui, item.url, 960, item.alt.ifBlank { "Post image" })
          ui.action(view, "Open post image") { controller.image(item.url, item.alt.ifBlank { "Post image" }) }
          val frame = ui.mediaFrame(1.6f)
          frame.addView(view, FrameLayout.LayoutParams(-1, -1))
          ui.add(row, frame)
        } else if (item.type in setOf("video", "audio")) {
          val player = ui.row().apply { setPaddingRelative(ui.dp(12f), ui.dp(8f), ui.dp(8f), ui.dp(8f)) }
          ui.raised(player, -15920608, 8)
          player.addView(ui.icon(if (item.type == "video") "video" else "music", 22, -8410881), ui.params(36, 36))
          player.addView(ui.text(item.name.ifBlank { if (item.type == "video") "Video" else "Audio" }, 14, -854533, true), ui.weight())
          player.addView(ui.iconButton("play", "Play ${item.type}: $postLabel", -8410881, false) { controller.play(post.id, index) })
          ui.add(row, player)
        } else {
          val file = ui.row()
          file.addView(ui.icon(if (item.type == "video") "video" else if (item.type == "audio") "music" else "paperclip", 20, -6050364), ui.params(36, 36))
          file.addView(ui.text(if (item.type == "video") "Video unavailable" else if (item.type == "audio") "Audio unavailable" else item.name.ifBlank { "Attachment" }, 14, -6050364, false), ui.weight())
          ui.add(row, file)
        }
      }
    }
    ui.gap(row, 12)
    if (post.reactionCounts.isNotEmpty()) {
      val reactions = HorizontalScrollView(activity).apply { isHorizontalScrollBarEnabled = false }
      val line = ui.row()
      post.reactionCounts.forEach { (reaction, count) ->
        val name = PostFields.reactionNames[PostFields.reactions.indexOf(reaction)]
        // Reactions found in myReactions are drawn in the accent colour, and their description
        // offers removal rather than adding.
        line.addView(ui.text("$reaction $count", 13, if (reaction in post.myReactions) -8410881 else -6050364, true).apply {
          setPaddingRelative(ui.dp(10f), ui.dp(8f), ui.dp(10f), ui.dp(8f))
          ui.surface(this, if (reaction in post.myReactions) -14996910 else -15920608, 4, 0)
          ui.action(this, "${if (reaction in post.myReactions) "Remove" else "Add"} $name reaction") { controller.react(post, reaction) }
          isEnabled = !busy
        })
        line.addView(View(activity), ui.params(6, 1))
      }
      reactions.addView(line)
      ui.add(row, reactions)
      ui.gap(row, 4)
    }
    val actions = ui.row()
    actions.addView(ui.iconButton("smile", "React to post: $postLabel", -8410881, false) { controller.reactions(post) }.apply { isEnabled = !busy })
    actions.addView(ui.iconButton("message_circle", "Open replies: $postLabel", -8410881, false) { controller.open(post.id) })
    // The reply count appears only when it is positive.
    if (post.replies > 0) actions.addView(ui.text(post.replies.toString(), 12, -6050364, false))
    actions.addView(View(activity), ui.weight())
    // saved is three-valued: true or false choose remove or save, and null leads to the
    // saving-options description.
    val saved = post.saved
    val saveText = when {
      saved == true -> "Remove saved post"
      saved == false -> "Save post"
      else -> "View saving options"
    }
    // Save is enabled only when not busy and the controller allows saving for this post.
    actions.addView(ui.iconButton("bookmark", "$saveText: $postLabel", if (saved == true) -8410881 else -6050364, false) { controller.save(post) }.apply { isEnabled = !busy && controller.savingAvailable(post) })
    ui.add(row, actions)
    ui.add(target, row)
    ui.divider(target)
  }
}
