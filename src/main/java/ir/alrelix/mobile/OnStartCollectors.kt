/*
 * Keeps the connected activity's views in step with app state by launching one collector coroutine
 * per state source in the given scope. Each collector reacts to an emission by refreshing part of
 * the activity, and the attachment collector also restores the saved draft text.
 */
package ir.alrelix.mobile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each collector gets its own launch because a collect suspends while its flow stays active, so
 * sequential calls would stall on the first.
 */
internal fun CoroutineScope.launchOnStartCollectors(activity: ConnectedActivity) {
    launch { collectSection1(activity) }
    launch { collectSection2(activity) }
    launch { collectSection3(activity) }
    launch { collectSection4(activity) }
    launch { collectSection5(activity) }
    launch { collectSection6(activity) }
    launch { collectCallState(activity) }
    launch { collectVoiceNoteState(activity) }
    launch { collectAttachmentState(activity) }
}

private suspend fun collectCallState(activity: ConnectedActivity) {
    activity.app.directCalls.state.collect {
        activity.updateCallButtons()
    }
}

private suspend fun collectVoiceNoteState(activity: ConnectedActivity) {
    activity.app.voiceNotes.state.collect {
        activity.voiceNotes.update()
    }
}

private suspend fun collectAttachmentState(activity: ConnectedActivity) {
    activity.app.attachments.state.collect { transfer ->
        activity.render()
        activity.updateAttachments()
        // The draft key is built from the session user, for example user u1 with threadId t9 gives
        // "u1:dm:t9", or room r3 gives "u1:r3"; it is null without a session or current room.
        val draftKey = activity.accountSnapshot.session?.userId?.let { userId ->
            if (activity.screenKey.startsWith("thread:")) {
                "$userId:dm:${activity.threadId}"
            } else {
                activity.roomSnapshot.current?.id?.let { roomId -> "$userId:$roomId" }
            }
        }
        if (draftKey != null) {
            // Put the saved draft back into the editor once no transfer is running.
            val shown = activity.editor?.text?.toString()
            // A missing draft counts as empty text, and the editor is only rewritten when it
            // differs from the draft and the transfer is neither busy nor scoped.
            if (shown != (activity.app.drafts[draftKey] ?: "") && !transfer.busy && transfer.scope == null) {
                activity.editor?.setText(activity.app.drafts[draftKey] ?: "")
                activity.updateReplyBar()
            }
        }
    }
}
