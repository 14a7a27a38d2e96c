/*
 * A reusable no-argument callback that refreshes the activity's social rows inside one layout.
 */
package ir.alrelix.mobile

import android.widget.LinearLayout

internal class ConnectedActivityRowsUpdater(
    private val target: LinearLayout?,
    private val activity: ConnectedActivity
) : ()->Unit {
    override fun invoke() = activity.updateSocialRows(target)
}
