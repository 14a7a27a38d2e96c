/*
 * Turns a connect, mute or deafen request from the UI into a start of NativeCallService, scoped to
 * the current user, room and voice session. request snapshots the media grant and call intent into
 * a ScopedCallAction. It asks for RECORD_AUDIO first when the next state enables the microphone,
 * and parks the action in pending until the prompt answers. Each path re-checks the snapshot
 * against live app state before dispatching or reporting an error through the shared call state.
 */
package ir.alrelix.mobile.call

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import ir.alrelix.mobile.NativeApplication

class CallActionController(private val activity: ComponentActivity) {
    private val app get() = activity.application as NativeApplication
    /**
     * Holds at most one action waiting on the permission prompt; while it is set, every new
     * request is dropped.
     */
    private var pending: ScopedCallAction? = null
    // The deferred action is re-validated after the prompt, since session, grant or call intent may have changed meanwhile.
    private val permission = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val request = pending; pending = null
        if (request != null && valid(request)) if (granted) dispatch(request) else feedback("Microphone permission denied. Your mute setting was kept.")
    }

    fun request(action: String) {
        // Only the three listed action strings are accepted, and nothing happens without a current
        // media grant.
        if (pending != null || action !in setOf("ir.alrelix.native.CONNECT", "ir.alrelix.native.MUTE", "ir.alrelix.native.DEAFEN")) return
        val grant = app.mediaGrant.value ?: return
        val request = ScopedCallAction(grant.userId, grant.roomId, grant.voiceSessionId, action, app.callState.value.intent)
        if (!valid(request)) return
        if (request.next.microphoneEnabled && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            pending = request
            try { permission.launch(Manifest.permission.RECORD_AUDIO) } catch (error: Exception) {
                // Clearing pending after a failed launch keeps later requests from being blocked.
                pending = null
                if (valid(request)) feedback("Microphone permission could not be requested. Your mute setting was kept.")
            }
        } else dispatch(request)
    }

    private fun valid(request: ScopedCallAction) = request.matches(
        app.account.state.value.session?.userId,
        app.mediaGrant.value,
        app.callState.value.intent
    )

    private fun feedback(message: String) {
        // Errors reach the UI only as the error field of a copy of the current call state.
        app.mutableCall.value = app.callState.value.copy(error = message)
    }

    private fun dispatch(request: ScopedCallAction) {
        if (!valid(request)) return
        val intent = Intent(activity, NativeCallService::class.java)
            .setAction(request.action)
            .putExtra("userId", request.userId)
            .putExtra("roomId", request.roomId)
            .putExtra("leaseId", request.leaseId)
            .putExtra("expectedMuted", request.expected.muted)
            .putExtra("expectedDeafened", request.expected.deafened)
        try {
            // CONNECT starts the service in the foreground; mute and deafen use a plain start.
            if (request.action == "ir.alrelix.native.CONNECT") activity.startForegroundService(intent) else activity.startService(intent)
        } catch (error: Exception) {
            // Failure is reported only while the request still matches live state, so a stale
            // action stays silent.
            if (valid(request)) feedback("Call controls are unavailable. Open the room and retry. Your mute setting was kept.")
        }
    }
}
