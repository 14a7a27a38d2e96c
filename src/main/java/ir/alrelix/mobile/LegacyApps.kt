/*
 * Decides whether to offer removal of the older packages listed in PACKAGES, and builds the dialog
 * that does it. shouldAsk combines a weekly limit, kept in private shared preferences, with
 * installed, which asks the package manager about each listed name except this app's own. dialog
 * saves the offer time as soon as it is built, so the week restarts whether or not anything is
 * removed. Its remove action checks the installed list again when tapped and starts one system
 * uninstall request per package.
 */
package ir.alrelix.mobile

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.ViewGroup
import android.view.Window

/**
 * Older Zand packages that this build replaces. The user is offered to remove each one that is
 * still installed.
 */
object LegacyApps {
    private const val PREFS = "zand_legacy_apps"
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which is one week.
     */
    private const val ASK_AGAIN_AFTER_MS = 7L * 24 * 60 * 60 * 1000

    val PACKAGES = listOf(
        "ir.alrelix.nativecandidate.beta",
        "ir.alrelix.twa",
    )

    /** Installed legacy packages other than this one. */
    fun installed(context: Context): List<String> {
        // Leaving out the running package stops a build whose own name is in the list from
        // offering to remove itself.
        val own = context.packageName
        return PACKAGES.filter { it != own && isInstalled(context, it) }
    }

    private fun isInstalled(context: Context, name: String): Boolean = try {
        context.packageManager.getPackageInfo(name, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * One offer a week at most, and only while a legacy package is still installed.
     */
    fun shouldAsk(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // With no saved time, the default of 0 makes the gap very large, so the first check
        // passes. A clock set back before asked_at gives a negative gap and no offer.
        val fresh = System.currentTimeMillis() - prefs.getLong("asked_at", 0L) > ASK_AGAIN_AFTER_MS
        return fresh && installed(context).isNotEmpty()
    }

    /**
     * Records the time of the offer and builds the removal dialog. Each removal opens the system
     * uninstall confirmation.
     */
    fun dialog(activity: Activity, onDone: () -> Unit): Dialog {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("asked_at", System.currentTimeMillis()).apply()
        val ui = DesignSystem(activity)
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val card = ui.column().apply {
            setPaddingRelative(ui.dp(20f), ui.dp(20f), ui.dp(20f), ui.dp(16f))
            ui.surface(this, 0xFF0D1220.toInt(), 16, 0xFF263049.toInt())
        }

        ui.add(
            card,
            ui.row().apply {
                addView(ui.iconTile("trash_2", 20, 0xFFEFC681.toInt(), 0xFF151B2C.toInt()), ui.params(44, 44))
                addView(
                    ui.labels("Remove the old Zand app", "This version replaces it").apply {
                        setPaddingRelative(ui.dp(12f), 0, 0, 0)
                    },
                    ui.weight()
                )
            }
        )
        ui.gap(card, 14)
        ui.add(
            card,
            ui.text(
                "An older Zand app is still on this phone. It can't be updated any more and may show duplicate notifications. Your account and messages stay safe on the server.",
                14, 0xFFA3ADC4.toInt(), false
            )
        )
        ui.gap(card, 18)

        ui.add(
            card,
            ui.command("Remove old app", true) {
                // Dismissing first fires the dismiss listener, so onDone runs before the uninstall
                // screens open.
                dialog.dismiss()
                // The list is fetched again here, so a package removed since the dialog was built
                // is not requested again.
                installed(activity).forEach { name ->
                    try {
                        activity.startActivity(
                            Intent(
                                Intent.ACTION_DELETE,
                                Uri.parse("package:$name")
                            )
                        )
                    } catch (e: ActivityNotFoundException) {
                        // Nothing handles the removal request; this package is skipped.
                    }
                }
            }
        )
        ui.gap(card, 8)
        ui.add(card, ui.command("Not now", false) { dialog.dismiss() })

        dialog.setContentView(card)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Width is the smaller of screen width minus 32dp and 420dp. For example, a 360dp-wide
        // screen gives 328dp and a 600dp screen gives 420dp.
        dialog.window?.setLayout(minOf(activity.resources.displayMetrics.widthPixels - ui.dp(32f), ui.dp(420f)), ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.setCanceledOnTouchOutside(false)
        // Runs on every way the dialog closes: Remove, Not now or back.
        dialog.setOnDismissListener { onDone() }
        return dialog
    }
}
