/*
 * Suspends for good re-rendering the shown group whenever reaction state emits.
 */
package ir.alrelix.mobile

internal suspend fun GroupActivity.watchReactions(): Nothing = reactions.state.collect(
    ReactionCollector(this)
)
