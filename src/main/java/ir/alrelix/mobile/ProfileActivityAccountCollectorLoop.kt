/*
 * Collects app account state for this activity, with one fresh reload flag shared by all
 * snapshots.
 */
package ir.alrelix.mobile

import kotlin.jvm.internal.Ref

internal suspend fun ProfileActivity.collectAccountState() {
    val refreshed = Ref.BooleanRef()
    app.account.state.collect(ProfileActivityAccountCollector(this, refreshed))
}
