/*
 * Builds one direct message row: a bubble column holding an optional reply quote, then an
 * invitation card or the message text, an optional caller-built attachment, and a footer with the
 * time and, for own messages, a receipt icon. An outer row recomputes the bubble's width caps each
 * time it is measured. The actions button and the invite command only call the supplied lambdas.
 */
package ir.alrelix.mobile

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import ir.alrelix.mobile.model.DirectMessage
import ir.alrelix.mobile.model.DirectMessagePreview
import ir.alrelix.mobile.model.MessageReceipt
import ir.alrelix.mobile.model.RoomInvitation
import ir.alrelix.mobile.model.receipt
import java.text.DateFormat
import java.util.Date
import kotlin.math.min

object DirectMessageContent {
    fun row(
        ui: DesignSystem,
        message: DirectMessage,
        own: Boolean,
        peerReadAt: Long,
        reply: DirectMessage?,
        attachment: ((LinearLayout) -> Unit)? = null,
        roomInvite: (() -> Unit)? = null,
        actions: () -> Unit,
    ): View = ui.column().run bubble@{
        setPaddingRelative(ui.dp(10f), ui.dp(8f), ui.dp(10f), ui.dp(6f))
        // Fill and border colors differ for own and peer messages.
        ui.surface(this, if (own) 0xFF1B2A52.toInt() else 0xFF0D1220.toInt(), 8, if (own) 0xFF34536C.toInt() else 0xFF263049.toInt())
        // Non-text types keep their text if present and otherwise fall back to a label, e.g. a
        // blank image message reads "Photo" and an unknown type "Attachment".
        val body = ui.text(if (message.type == "text") message.text else message.text.ifBlank { when (message.type) { "voice" -> "Voice message"; "image" -> "Photo"; "video" -> "Video"; "call" -> "Call"; else -> "Attachment" } }, 15, 0xFFF2F5FB.toInt(), false).apply { setTextIsSelectable(true) }
        // Shown only when the message has a reply id; a missing reply object gives a placeholder.
        // It is added first, so it sits above the body.
        val quote = message.replyToId?.let {
            ui.text(reply?.let(DirectMessagePreview::of) ?: "Original message unavailable", 12, 0xFFA3ADC4.toInt(), false).apply {
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                setPaddingRelative(ui.dp(8f), ui.dp(6f), ui.dp(8f), ui.dp(6f))
                ui.surface(this, 0xFF070A12.toInt(), 4, 0)
            }.also { addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); ui.gap(this, 8) }
        }
        val invite = RoomInvitation.parse(message.text)
        // The invitation card replaces the body only when the text parses and a callback exists;
        // otherwise the body is added, unless it is a blank voice message with an attachment,
        // which then stands alone.
        if (invite != null && roomInvite != null) {
            ui.row().also { row -> row.addView(ui.icon("radio", 20, 0xFF7FA8FF.toInt()), ui.params(30, 30)); row.addView(ui.labels(invite.name, "Room invitation"), ui.weight()); ui.add(this, row); ui.gap(this, 12); ui.add(this, ui.commandWithIcon("Open room invite", "arrow_up_right", false) { roomInvite() }) }
        } else if (!(message.type == "voice" && message.text.isBlank() && attachment != null)) addView(body, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        // The attachment builder appends its views after the body and before the footer.
        attachment?.invoke(this)
        val time = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(message.at))
        val meta = ui.row().apply {
            gravity = Gravity.END
            setPaddingRelative(0, ui.dp(5f), 0, 0)
            addView(ui.text(time, 10, 0xFFA3ADC4.toInt(), false))
            if (own) {
                // Only SENT uses a single check; DELIVERED and READ share the double check and
                // differ by tint and description.
                val status = message.receipt(peerReadAt)
                val tint = when (status) {
                    MessageReceipt.SENT -> 0xFFA3ADC4.toInt()
                    MessageReceipt.DELIVERED -> 0xFF7FA8FF.toInt()
                    MessageReceipt.READ -> 0xFF5CDDB0.toInt()
                }
                addView(ui.icon(if (status == MessageReceipt.SENT) "check" else "check_check", 16, tint).apply {
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                    contentDescription = when (status) {
                        MessageReceipt.SENT -> "Sent"
                        MessageReceipt.DELIVERED -> "Delivered"
                        MessageReceipt.READ -> "Read"
                    }
                }, ui.params(16, 16).apply { marginStart = ui.dp(6f) })
            }
        }
        addView(meta, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        object : LinearLayout(ui.activity) {
            // Bubble width follows the row width, kept between 100dp and 560dp
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // Example: a 400dp-wide row leaves 352dp, and 88% of that is about 310dp, inside
                // the 100 to 560dp range, so that becomes the cap.
                val available = View.MeasureSpec.getSize(widthMeasureSpec) - ui.dp(48f); val max = min(ui.dp(560f), (available * 0.88f).toInt()).coerceAtLeast(ui.dp(100f))
                body.maxWidth = max
                quote?.maxWidth = max
                // && binds tighter than ||, so invitations count only with a callback; those
                // bubbles and attachment bubbles get a fixed width of the cap plus their 20dp
                // horizontal padding, set before super so children measure with it.
                if (attachment != null || invite != null && roomInvite != null) this@bubble.layoutParams.width = max + ui.dp(20f)
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }.apply {
            gravity = if (own) Gravity.END else Gravity.START
            setPaddingRelative(0, ui.dp(4f), 0, ui.dp(4f))
            // Blank text falls back to the time, e.g. "Your 10:42 AM message" for own messages.
            val actionDescription = message.text.take(48).ifBlank { "${if (own) "Your " else ""}$time message" }
            val actionButton = ui.iconButton("ellipsis", "Message actions: $actionDescription", 0xFFA3ADC4.toInt(), false) { actions() }
            // Own messages put the button before the bubble, others after it.
            if (own) addView(actionButton)
            addView(this@bubble, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            if (!own) addView(actionButton)
        }
    }
}
