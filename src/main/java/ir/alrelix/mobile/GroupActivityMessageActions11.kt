package ir.alrelix.mobile

import ir.alrelix.mobile.model.GroupMessage

// Sends the inverse of the current state so the reaction toggles.
internal suspend fun GroupActivity.reactToMessage(
    message: GroupMessage,
    emoji: String,
    mine: Boolean,
) {
    // With mine = true this sends false; with mine = false it sends true.
    reactions.react(message.id, emoji, !mine)
}
