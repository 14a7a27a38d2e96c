/*
 * Shows a bottom-sheet dialog that lists the audio devices known to the active media engine's
 * audio switch handler and lets the user pick one. show() checks that the sheet is still valid,
 * builds the header, registers a device-change listener and watches four app state flows. Each
 * change rechecks validity: an invalid state dismisses the sheet, and a valid one calls refresh()
 * to rebuild the rows. dismiss() and the dialog's dismiss listener both reach dispose(), which
 * cancels the scope and unregisters the listener. Disposal is never undone, so each instance can
 * be shown only once.
 */
package ir.alrelix.mobile

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Build
import android.view.Gravity
import androidx.activity.ComponentActivity
import com.twilio.audioswitch.AudioDevice
import ir.alrelix.mobile.call.ScopedAudioRoute
import ir.alrelix.mobile.media.NativeMediaEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

internal class AudioRouteSheet(
    private val activity: ComponentActivity,
    private val ui: DesignSystem,
    private val app: NativeApplication,
    private val requestBluetooth: () -> Unit,
    private val feedback: (String) -> Unit
) {
    /**
     * Captured once; valid() later requires app.activeMedia.value to still equal this engine, so a
     * replaced engine invalidates the sheet.
     */
    private val engine: NativeMediaEngine? = app.activeMedia.value
    private val handler = engine?.room?.audioSwitchHandler
    /**
     * Snapshot of the session and grant at construction; when it is null, valid() is always false.
     */
    private val boundary = ScopedAudioRoute.capture(
        app.account.state.value.session,
        app.mediaGrant.value
    )
    private val dialog = Dialog(activity)
    private val content = ui.column()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var registered = false
    private var disposed = false
    /**
     * Signature of the last rendered rows; null makes the first refresh always build.
     */
    private var rendered: List<Any?>? = null
    /**
     * Ignores the callback's arguments and refreshes on the UI thread, where refresh() reads the
     * device list again from the handler.
     */
    private val listener = { _: List<AudioDevice>, _: AudioDevice? ->
        activity.runOnUiThread { refresh() }
        Unit
    }

    /**
     * Below Android 12 (S) BLUETOOTH_CONNECT is not a runtime permission, so Bluetooth counts as
     * allowed.
     */
    private fun bluetoothAllowed() =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * When a device is given, it must also still be in the handler's available list; a throwing
     * lookup counts as absent.
     */
    private fun valid(device: AudioDevice? = null): Boolean {
        if (disposed || activity.isFinishing || activity.isDestroyed || engine == null) {
            return false
        }
        val expected = boundary ?: return false
        val selected = device == null || runCatching {
            handler?.availableAudioDevices.orEmpty().contains(device)
        }.getOrDefault(false)
        return expected.matches(
            app.account.state.value.session,
            app.mediaGrant.value,
            app.callState.value.status,
            app.activeMedia.value == engine,
            selected
        )
    }

    /**
     * Returns false when the sheet is invalid or has no handler, disposing it first.
     */
    fun show(): Boolean {
        val live = handler
        if (!valid() || live == null) {
            dispose()
            return false
        }
        val header = ui.row()
        header.setPaddingRelative(ui.dp(18f), ui.dp(10f), ui.dp(18f), ui.dp(12f))
        header.addView(ui.text(activity.getString(R.string.audio_route_title), 19, 0xFFF2F5FB.toInt(), true), ui.weight())
        header.addView(ui.iconButton("x", activity.getString(R.string.audio_route_close), 0xFFA3ADC4.toInt(), false, ::dismiss))
        content.setPaddingRelative(ui.dp(18f), 0, ui.dp(18f), ui.dp(20f))
        // Ensures cleanup when the dialog closes by any route, not only through dismiss().
        dialog.setOnDismissListener { dispose() }
        NativeDialog.show(ui, dialog, content, Gravity.BOTTOM, header)
        // A registration failure closes the sheet and reports it instead of showing a list that
        // would not update.
        try {
            live.registerAudioDeviceChangeListener(listener)
            registered = true
        } catch (_: Exception) {
            dismiss()
            feedback(activity.getString(R.string.audio_route_observer_failed))
            return false
        }
        scope.launch {
            // Emits again whenever any of the four flows changes, so a session, grant, media or
            // call change is rechecked against the boundary.
            combine(
                app.account.state,
                app.mediaGrant,
                app.activeMedia,
                app.callState
            ) { _, _, _, _ -> Unit }.collect {
                if (!valid()) dismiss() else refresh()
            }
        }
        refresh()
        return true
    }

    private fun refresh() {
        if (!dialog.isShowing || !valid()) {
            return
        }
        val live = handler ?: return
        val devices = runCatching { live.availableAudioDevices.toList() }.getOrDefault(emptyList())
        val selected = live.selectedAudioDevice
        val bluetooth = bluetoothAllowed()
        // Rebuild the rows only when devices, selection or permission changed
        val signature = listOf(devices, selected, bluetooth)
        // For example, an unchanged device list, the same selection and the same permission state
        // leave the current views untouched.
        if (signature == rendered) {
            return
        }
        rendered = signature
        content.removeAllViews()
        if (devices.isEmpty()) {
            ui.add(content, ui.text(activity.getString(R.string.audio_route_empty), 14, 0xFFA3ADC4.toInt(), false))
        }
        devices.forEach { device ->
            val row = ui.row()
            row.setPaddingRelative(ui.dp(12f), ui.dp(8f), ui.dp(12f), ui.dp(8f))
            row.minimumHeight = ui.dp(56f)
            row.addView(
                ui.icon("headphones", 20, if (device == selected) 0xFF7FA8FF.toInt() else 0xFFA3ADC4.toInt()),
                ui.params(32, 32)
            )
            row.addView(ui.text(device.name, 15, 0xFFF2F5FB.toInt(), true), ui.weight())
            if (device == selected) {
                row.addView(ui.icon("check", 20, 0xFF7FA8FF.toInt()))
            }
            ui.selected(row, device == selected)
            ui.action(row, activity.getString(R.string.audio_route_use, device.name)) {
                // Rechecked at tap time because the device may have disappeared after this row was
                // built.
                if (!valid(device)) {
                    feedback(activity.getString(R.string.audio_route_removed))
                    refresh()
                } else if (!bluetoothAllowed() && device is AudioDevice.BluetoothHeadset) {
                    dismiss()
                    requestBluetooth()
                } else {
                    // A failed switch is only reported; refresh() then shows whatever selection
                    // the handler now holds.
                    if (runCatching { live.selectDevice(device) }.isFailure) {
                        feedback(activity.getString(R.string.audio_route_change_failed))
                    }
                    refresh()
                }
            }
            ui.add(content, row)
            ui.gap(content, 8)
        }
        // Offered only while Bluetooth is not allowed, as a way into the permission request.
        if (!bluetooth) {
            ui.add(content, ui.commandWithIcon(
                activity.getString(R.string.audio_route_bluetooth),
                "headphones",
                false
            ) {
                if (valid()) {
                    dismiss()
                    requestBluetooth()
                }
            })
        }
    }

    /**
     * dispose() runs again from the dismiss listener, but its disposed guard makes the second call
     * do nothing.
     */
    fun dismiss() {
        dialog.dismiss()
        dispose()
    }

    private fun dispose() {
        if (disposed) return
        disposed = true
        scope.cancel()
        if (registered) {
            registered = false
            // Unregistration errors are ignored because the sheet is already torn down.
            runCatching { handler?.unregisterAudioDeviceChangeListener(listener) }
        }
    }
}
