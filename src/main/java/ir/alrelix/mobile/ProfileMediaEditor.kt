/*
 * Builds and refreshes the profile photo and banner editing section of the account settings screen
 * from the state of app.security and app.profileMedia. attach creates a host column, and update
 * rebuilds its views only when a key of its inputs changes; otherwise update just re-syncs the
 * draft preview framing, the sliders and the upload progress. Picking, saving, cancelling,
 * removing and framing are handed to profileMedia. Removal and banner framing run in a modal
 * Dialog held in dialog, which stop dismisses. Handlers that reach profileMedia check owns() first
 * and do nothing when it returns false.
 */
package ir.alrelix.mobile

import android.app.Dialog
import android.content.res.ColorStateList
import android.text.format.Formatter
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import ir.alrelix.mobile.model.ProfileFraming
import ir.alrelix.mobile.model.ProfileMediaKind
import ir.alrelix.mobile.model.ProfileMediaSource
import java.io.IOException
import java.util.Locale

/**
 * The owns callback is queried again on each update and on each callback, not cached, so ownership
 * can change between calls.
 */
class ProfileMediaEditor(
    private val activity: AccountSettingsActivity,
    private val ui: DesignSystem,
    private val app: NativeApplication,
    private val owns: () -> Boolean
) {
    /**
     * The picker is registered in a property initializer, so the editor must be constructed while
     * the activity can still register result callbacks, that is, before it is started.
     */
    private val picker =
        activity.registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (!owns()) return@registerForActivityResult
            // A null uri, meaning no document was chosen, is still reported, as picked(null).
            if (uri == null) { app.profileMedia.picked(null); return@registerForActivityResult }
            // Only content URIs are accepted; any other scheme is reported as a selection error
            // instead of being opened.
            if (uri.scheme != "content") { app.profileMedia.selectionError(); return@registerForActivityResult }
            // The source holds a lambda rather than an open stream, so the URI is opened through
            // the content resolver each time the source is read, and a null stream becomes an
            // IOException.
            app.profileMedia.picked(
                ProfileMediaSource {
                    activity.contentResolver.openInputStream(uri)
                        ?: throw IOException("Selected image unavailable")
                }
            )
        }
    /**
     * The column that update fills; while it is null, update does nothing.
     */
    private var host: LinearLayout? = null
    /**
     * The input list from the last rebuild; null forces the next update to rebuild.
     */
    private var key: Any? = null
    /**
     * The preview, progress, status and values fields refer to views of the current build and are
     * cleared whenever those views are removed.
     */
    private var preview: ProfileImagePreview? = null
    private val values = mutableMapOf<String, Pair<SeekBar, TextView>>()
    private var progress: ProgressBar? = null
    private var status: TextView? = null
    /**
     * The modal currently shown by remove or position, kept so that stop can dismiss it.
     */
    private var dialog: Dialog? = null
    /**
     * Editing also requires the security state to have no busy label and not to be loading.
     */
    private fun canEdit(): Boolean =
        owns() && app.security.state.value.busy.isEmpty() && !app.security.state.value.loading

    fun attach(parent: LinearLayout) {
        // detach resets key to null, so the update below always performs a full build into the new
        // host.
        detach()
        host = ui.column().also { ui.add(parent, it) }
        update()
    }

    /**
     * Views are only forgotten here; an open dialog stays until stop is called.
     */
    fun detach() {
        host = null
        key = null
        preview = null
        progress = null
        status = null
        values.clear()
    }

    fun stop() {
        dialog?.dismiss()
        dialog = null
    }

    fun update() {
        // Nothing is built without a host, without ownership or without an account.
        val host = host ?: return
        if (!owns()) return
        val account = app.security.state.value.account ?: return
        val media = app.profileMedia.state.value
        // The views are rebuilt only when one of these inputs changes.
        val nextKey = listOf(
            account.opt("avatarUrl"),
            account.opt("animatedAvatarUrl"),
            account.opt("bannerUrl"),
            ProfileFraming.from(account),
            media.draft?.id,
            media.kind,
            media.busy,
            media.error,
            media.feedback,
            canEdit()
        )
        // List equality compares element by element, so a change in any single input triggers a
        // rebuild.
        if (key != nextKey) {
            key = nextKey
            // Old views are dropped together with every reference into them, so the later updates
            // never touch detached views.
            host.removeAllViews()
            preview = null
            progress = null
            status = null
            values.clear()
            ui.section(host, "Profile images", "")
            ui.add(host, ui.text("JPEG, PNG, WebP, GIF / Up to 8 MB", 12, -6050364, false))
            ui.gap(host, 12)

            // The animated avatar URL is preferred over the static one, and blank strings count as
            // absent.
            val avatar = (account.opt("animatedAvatarUrl") as? String)?.ifBlank { null }
                ?: (account.opt("avatarUrl") as? String)?.ifBlank { null }
            ui.add(host, ui.row().apply {
                addView(NativeImageView(
                    activity,
                    ui,
                    avatar,
                    56,
                    account.optString("nickname", "You"),
                    true
                ), ui.params(56, 56))
                addView(ui.text("Profile photo", 15, -854533, true).apply {
                    setPaddingRelative(ui.dp(12f), 0, ui.dp(4f), 0)
                }, ui.weight())
                // Picking is blocked while an upload is busy, but it stays enabled while a draft
                // exists, so a new pick can replace the draft.
                addView(ui.iconButton(
                    "image",
                    if (avatar == null) "Add profile photo" else "Change profile photo",
                    -8410881,
                    false
                ) { pick(ProfileMediaKind.AVATAR) }.also { it.isEnabled = canEdit() && media.busy.isEmpty() })
                // The remove button exists only when an avatar is set, and it is disabled while a
                // draft is pending.
                if (avatar != null) addView(
                    ui.iconButton("trash_2", "Remove profile photo", -6050364, false) {
                        remove(ProfileMediaKind.AVATAR)
                    }.also { it.isEnabled = canEdit() && media.busy.isEmpty() && media.draft == null }
                )
            })
            ui.gap(host, 18)

            val banner = (account.opt("bannerUrl") as? String)?.ifBlank { null }
            // The current banner is shown cropped at a 7:3 aspect with the account's stored
            // framing.
            if (banner != null) {
                ui.add(host, NativeImageView(
                    activity,
                    ui,
                    banner,
                    960,
                    "Current profile banner",
                    crop = true,
                    framing = ProfileFraming.from(account),
                    aspect = 7.0 / 3.0
                ))
                ui.gap(host, 8)
            }
            ui.add(host, ui.row().apply {
                addView(ui.text("Profile banner", 15, -854533, true), ui.weight())
                addView(ui.iconButton(
                    "image",
                    if (banner == null) "Add profile banner" else "Change profile banner",
                    -8410881,
                    false
                ) { pick(ProfileMediaKind.BANNER) }.also { it.isEnabled = canEdit() && media.busy.isEmpty() })
                // Framing and removal apply only to an existing banner, so both buttons appear
                // only when one is set.
                if (banner != null) {
                    addView(ui.iconButton("sliders_horizontal", "Adjust banner framing", -8410881, false) {
                        position(banner, ProfileFraming.from(account))
                    }.also { it.isEnabled = canEdit() && media.busy.isEmpty() && media.draft == null })
                    addView(
                        ui.iconButton("trash_2", "Remove profile banner", -6050364, false) {
                            remove(ProfileMediaKind.BANNER)
                        }.also { it.isEnabled = canEdit() && media.busy.isEmpty() && media.draft == null }
                    )
                }
            })

            media.draft?.let { draft ->
                ui.gap(host, 20)
                ui.divider(host)
                ui.section(host, "Selected ${if (draft.kind == ProfileMediaKind.AVATAR) "photo" else "banner"}", "")
                // The label comes from the MIME subtype, for example "image/webp" gives "WEBP";
                // GIFs flagged as animated get a fixed label instead.
                val kind = if (draft.animated) "Animated GIF" else draft.mime.substringAfter('/').uppercase()
                ui.add(host, ui.text(
                    "$kind  ·  ${Formatter.formatFileSize(activity, draft.source.length())}",
                    13,
                    -6050364,
                    false
                ))
                ui.gap(host, 12)
                // The lambda lets the preview check that it is still owned and that its draft is
                // still the current one.
                val draftPreview = ProfileImagePreview(ui, draft) {
                    owns() && app.profileMedia.state.value.draft?.id == draft.id
                }
                preview = draftPreview
                if (draft.kind == ProfileMediaKind.AVATAR) {
                    ui.add(host, FrameLayout(activity).apply {
                        addView(draftPreview, FrameLayout.LayoutParams(ui.dp(160f), ui.dp(160f), Gravity.CENTER))
                    })
                } else {
                    ui.add(host, draftPreview)
                }
                ui.gap(host, 12)
                // Sliders are skipped only for an animated avatar; animated banners still get
                // them. This matches the default framing forced for that case below.
                if (!draft.animated || draft.kind == ProfileMediaKind.BANNER) sliders(
                    host,
                    media.framing,
                    values,
                    canEdit() && media.busy.isEmpty()
                ) { app.profileMedia.framing(it) }
                // Save is offered only while no upload is running, and it checks canEdit again at
                // the moment of the click.
                if (media.busy.isEmpty()) {
                    ui.gap(host, 12)
                    ui.add(host, ui.commandWithIcon(
                        "Save ${if (draft.kind == ProfileMediaKind.AVATAR) "photo" else "banner"}",
                        "check",
                        true
                    ) { if (canEdit()) app.profileMedia.save() }.also { it.isEnabled = canEdit() })
                }
            }
            // The bar starts indeterminate; its real value is set below on every update, including
            // updates that do not rebuild.
            if (media.busy.isNotEmpty()) {
                ui.gap(host, 12)
                progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
                    max = 100
                    isIndeterminate = true
                    progressTintList = ColorStateList.valueOf(-8410881)
                }.also { ui.add(host, it) }
                status = ui.text(media.busy, 13, -6050364, false).also {
                    it.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                    ui.add(host, it)
                }
            }
            // The same button discards an idle draft or cancels a running change, with the label
            // chosen by the busy state.
            if (media.draft != null || media.busy.isNotEmpty()) {
                ui.gap(host, 8)
                ui.add(host, ui.commandWithIcon(
                    if (media.busy.isEmpty()) "Discard selected image" else "Cancel image change",
                    "x",
                    false
                ) { if (owns()) app.profileMedia.cancel() })
            }
            (media.error ?: media.feedback)?.let {
                ui.gap(host, 10)
                // Error text takes precedence over feedback and gets its own colour.
                ui.add(host, ui.text(
                    it,
                    14,
                    if (media.error != null) -1063295 else -10691152,
                    false
                ).also { text -> text.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE })
            }
            ui.gap(host, 18)
            ui.divider(host)
        }
        // This runs on every update, so framing changes in state reach the preview and sliders
        // without a rebuild.
        val framingValue = if (media.draft?.animated == true && media.kind == ProfileMediaKind.AVATAR) {
            ProfileFraming()
        } else {
            media.framing
        }
        preview?.framing(framingValue)
        updateSliders(values, framingValue)
        progress?.let {
            // Percent example: 3000 bytes sent of a 12000 total gives 3000 * 100 / 12000 = 25;
            // coerceIn keeps the result within 0..100 if sent exceeds total.
            it.isIndeterminate = media.total <= 0
            it.progress = if (media.total > 0L) {
                (media.sent * 100L / media.total).coerceIn(0L, 100L).toInt()
            } else {
                0
            }
        }
        // With a known total, the string resource combines the busy label with that percent;
        // otherwise only the label is shown.
        status?.text = if (media.total > 0L) {
            activity.getString(
                R.string.profile_image_progress,
                media.busy,
                (media.sent * 100L / media.total).coerceIn(0L, 100L).toInt()
            )
        } else {
            media.busy
        }
    }

    /**
     * beginPick may refuse, and then the picker is not launched; a launch failure is reported as a
     * selection error. The MIME list matches the formats named in the section hint.
     */
    private fun pick(kind: ProfileMediaKind) {
        if (!canEdit() || !app.profileMedia.beginPick(kind)) return
        try {
            picker.launch(arrayOf("image/jpeg", "image/png", "image/webp", "image/gif"))
        } catch (error: Exception) {
            app.profileMedia.selectionError()
        }
    }

    private fun remove(kind: ProfileMediaKind) {
        // The guards are checked again here because state can change between rendering the button
        // and the click.
        if (!canEdit() || app.profileMedia.state.value.busy.isNotEmpty() || app.profileMedia.state.value.draft != null) return
        // Any earlier modal is dismissed first, so dialog tracks only one modal.
        stop()
        val modal = Dialog(activity).also { dialog = it }
        val column = ui.column().apply {
            setPadding(ui.dp(20f), ui.dp(16f), ui.dp(20f), ui.dp(16f))
            val target = kind.title.lowercase()
            ui.add(this, ui.text("Remove $target?", 20, -854533, true))
            ui.gap(this, 14)
            ui.add(
                this,
                ui.text("This removes the image from your Lumen profile.", 15, -6050364, false)
            )
            ui.gap(this, 20)
            ui.add(this, ui.command("Cancel", false) { modal.dismiss() })
            ui.gap(this, 8)
            // The modal closes first, and the removal is requested only if the editor still owns
            // the screen.
            ui.add(this, ui.destructiveCommand("Remove image") {
                modal.dismiss()
                if (owns()) app.profileMedia.remove(kind)
            })
        }
        NativeDialog.show(ui, modal, column)
    }

    /**
     * Framing edits stay local to the dialog and are sent to profileMedia only when Save framing
     * is pressed.
     */
    private fun position(source: String, initial: ProfileFraming) {
        if (!canEdit() || app.profileMedia.state.value.busy.isNotEmpty() || app.profileMedia.state.value.draft != null) return
        stop()
        val modal = Dialog(activity).also { dialog = it }
        var framing = initial
        val header = ui.row().apply {
            setPaddingRelative(ui.dp(16f), ui.dp(8f), ui.dp(4f), ui.dp(8f))
            addView(ui.text("Banner framing", 20, -854533, true), ui.weight())
            addView(ui.iconButton("x", "Close banner framing", -6050364, false) {
                modal.dismiss()
            })
        }
        val optionsContent = ui.column().apply {
            setPadding(ui.dp(16f), ui.dp(8f), ui.dp(16f), ui.dp(16f))
            val preview = NativeImageView(
                activity,
                ui,
                source,
                960,
                "Banner framing preview",
                crop = true,
                framing = framing,
                aspect = 7.0 / 3.0
            )
            ui.add(this, preview)
            ui.gap(this, 16)
            val controls = mutableMapOf<String, Pair<SeekBar, TextView>>()
            // Sliders in the dialog are always enabled; each change updates the local framing, the
            // preview and the value labels.
            sliders(this, framing, controls, true) {
                framing = it
                preview.framing(it)
                updateSliders(controls, it)
            }
            ui.gap(this, 10)
            // Reset returns to the default ProfileFraming, locally only, until it is saved.
            ui.add(this, ui.commandWithIcon("Reset framing", "refresh_cw", false) {
                framing = ProfileFraming()
                preview.framing(framing)
                updateSliders(controls, framing)
            })
            ui.gap(this, 8)
            ui.add(this, ui.commandWithIcon("Save framing", "check", true) {
                modal.dismiss()
                if (owns()) app.profileMedia.position(framing)
            })
        }
        NativeDialog.show(ui, modal, optionsContent, pinnedHeader = header)
    }

    /**
     * Builds the three label and seek bar rows and records each bar and its value label in
     * controls under "x", "y" or "zoom".
     */
    private fun sliders(
        parent: LinearLayout,
        initial: ProfileFraming,
        controls: MutableMap<String, Pair<SeekBar, TextView>>,
        enabled: Boolean,
        change: (ProfileFraming) -> Unit
    ) {
        var framing = initial
        listOf("x" to "Horizontal position", "y" to "Vertical position", "zoom" to "Zoom").forEach { (key, label) ->
            val output = ui.text("", 13, -854533, true)
            ui.row().apply {
                addView(ui.text(label, 13, -6050364, true), ui.weight())
                addView(output)
                ui.add(parent, this)
            }
            SeekBar(activity).apply {
                // Position bars run 0..100; zoom runs 0..200, which maps to zoom 1.0..3.0.
                max = if (key == "zoom") 200 else 100
                minimumHeight = ui.dp(48f)
                contentDescription = label
                // The layout direction is fixed to left-to-right, so a larger value is to the
                // right even in right-to-left layouts.
                layoutDirection = View.LAYOUT_DIRECTION_LTR
                isEnabled = enabled
                progressTintList = ColorStateList.valueOf(-8410881)
                thumbTintList = ColorStateList.valueOf(-8410881)
                controls[key] = this to output
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seek: SeekBar, value: Int, human: Boolean) {
                        // Only user drags are handled; progress set by updateSliders arrives with
                        // human false and cannot loop back into change.
                        if (!human || !owns()) return
                        // The framing is read from all three bars, for example zoom progress 50
                        // gives 50 / 100.0 + 1.0 = 1.5; a missing bar keeps the previous value.
                        framing = ProfileFraming(
                            x = controls["x"]?.first?.progress?.toDouble() ?: framing.x,
                            y = controls["y"]?.first?.progress?.toDouble() ?: framing.y,
                            zoom = (controls["zoom"]?.first?.progress ?: ((framing.zoom - 1.0) * 100.0).toInt()) / 100.0 + 1.0
                        )
                        change(framing)
                    }
                    override fun onStartTrackingTouch(seek: SeekBar) {}
                    override fun onStopTrackingTouch(seek: SeekBar) {}
                })
            }.also { parent.addView(it, ui.params(-1, 48)) }
            ui.gap(parent, 8)
        }
        // Sets the starting progress and labels once all three bars exist.
        updateSliders(controls, initial)
    }

    /**
     * Inverse of the slider mapping. For example, zoom 1.5 gives progress 50 and the label
     * "1.50x", and x 37.8 truncates to 37 with the label "37%".
     */
    private fun updateSliders(
        controls: Map<String, Pair<SeekBar, TextView>>,
        framing: ProfileFraming
    ) = controls.forEach { (key, pair) ->
        val percent = when (key) { "x" -> framing.x; "y" -> framing.y; else -> (framing.zoom - 1.0) * 100.0 }.toInt()
        // A bar the user is pressing is left alone, so an incoming state update does not pull the
        // thumb away mid-drag.
        if (!pair.first.isPressed && pair.first.progress != percent) {
            pair.first.progress = percent
        }
        pair.second.text = if (key == "zoom") "%.2fx".format(Locale.ROOT, framing.zoom) else "$percent%"
    }

}
