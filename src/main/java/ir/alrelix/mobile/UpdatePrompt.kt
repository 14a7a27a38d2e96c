/*
 * Shows the update prompt, or else the legacy-apps question, on connected screens, driven by
 * activity lifecycle callbacks once registered with the Application. On each resume of a
 * ConnectedActivity it asks UpdateCheck to refresh, then waits 1.2 s on the main thread before
 * deciding what to show. The single showing field is shared by every path, so at most one dialog
 * is open at a time. Pausing a connected screen cancels any queued prompt, and destroying it
 * closes the dialog.
 */
package ir.alrelix.mobile

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.view.Window
import android.widget.ScrollView

// Reminds a connected screen that a newer APK exists. "Later" snoozes that
// release for a few days instead of re-asking.
object UpdatePrompt : Application.ActivityLifecycleCallbacks {
    /**
     * refresh may call back from its background thread, so dialog work is posted here to run on
     * the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Cleared by the update dialog's dismiss listener, by the LegacyApps callback, or on destroy.
     */
    private var showing: Dialog? = null

    // Only a connected screen checks and prompts.
    override fun onActivityResumed(activity: Activity) {
        if (activity !is ConnectedActivity) return
        // The callback runs at once when the last check was under six hours ago, otherwise after
        // the fetch finishes, whether or not it succeeded.
        UpdateCheck.refresh(activity.applicationContext) {
            // Prompt 1.2 s after the check reports back.
            main.postDelayed({ maybeShow(activity) }, 1_200)
        }
    }

    // Shows a pending update, otherwise the legacy-apps question; one dialog
    // at a time, and only on a visible screen.
    private fun maybeShow(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed || showing?.isShowing == true) return
        // Gives up only when the window has neither focus nor a shown decor view.
        if (!activity.hasWindowFocus() && !activity.window.decorView.isShown) return
        // A pending update takes priority. LegacyApps is asked only when nothing is pending, and
        // if it declines too, nothing is shown.
        val dialog = UpdateCheck.pending(activity)?.let { dialog(activity, it) }
            ?: if (LegacyApps.shouldAsk(activity)) LegacyApps.dialog(activity) { showing = null }
            else return
        dialog.show()
        showing = dialog
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity is ConnectedActivity) {
            // Clears every queued post on the shared handler, not only those for this activity.
            main.removeCallbacksAndMessages(null)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (showing?.ownerActivity == activity || activity is ConnectedActivity) {
            showing?.dismiss()
            showing = null
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    private fun dialog(activity: Activity, release: UpdateCheck.Release): Dialog {
        val ui = DesignSystem(activity)
        val dialog = Dialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        val panel = ui.column().apply {
            setPaddingRelative(ui.dp(20f), ui.dp(20f), ui.dp(20f), ui.dp(16f))
            ui.surface(this, 0xFF0D1220.toInt(), 16, 0xFF263049.toInt())
        }

        val header = ui.row()
        header.addView(
            ui.iconTile("download", 20, 0xFF7FA8FF.toInt(), 0xFF151B2C.toInt()),
            ui.params(44, 44),
        )
        header.addView(
            ui.labels(
                "Update available",
                "Zand ${release.version} · you have ${UpdateCheck.numbers(BuildConfig.VERSION_NAME).joinToString(".")}",
            ).apply { setPaddingRelative(ui.dp(12f), 0, 0, 0) },
            ui.weight(),
        )
        ui.add(panel, header)

        ui.gap(panel, 14)
        val summary = buildString {
            append("A new version of Zand is ready to install.")
            // Integer division, so 5,500,000 bytes reads as 5 MB and anything under 1 MiB reads as
            // 0 MB.
            release.size?.let { append(" Download size: ${it / 1_048_576} MB.") }
        }
        ui.add(panel, ui.text(summary, 14, 0xFFA3ADC4.toInt(), false))
        for (note in release.notes) {
            ui.gap(panel, 6)
            ui.add(panel, ui.text("•  $note", 13, 0xFFF2F5FB.toInt(), false))
        }

        ui.gap(panel, 18)
        ui.add(
            panel,
            ui.commandWithIcon("Download update", "download", true) {
                dialog.dismiss()
                open(activity, UpdateCheck.apkUrl(release))
            },
        )
        ui.gap(panel, 8)
        ui.add(
            panel,
            ui.command("Later", false) {
                // With the default three days, pending hides this version until the snooze ends.
                // Later versions are not hidden.
                UpdateCheck.snooze(activity, release)
                dialog.dismiss()
            },
        )

        dialog.setContentView(ScrollView(activity).apply { addView(panel, ViewGroup.LayoutParams(-1, -2)) })
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Width is the screen minus 32 dp, capped at 420 dp. Height wraps its content.
        dialog.window?.setLayout(
            minOf(activity.resources.displayMetrics.widthPixels - ui.dp(32f), ui.dp(420f)),
            -2,
        )
        // Back still dismisses without snoozing, so the prompt returns on the next resume.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnDismissListener { showing = null }
        return dialog
    }

    private fun open(activity: Activity, url: String) {
        try {
            // CATEGORY_BROWSABLE limits the handlers to apps that accept browsable links, so the
            // APK link opens in a browser.
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE),
            )
        } catch (e: ActivityNotFoundException) {
            Log.w("ZandUpdate", "no browser to open the update")
        }
    }
}
