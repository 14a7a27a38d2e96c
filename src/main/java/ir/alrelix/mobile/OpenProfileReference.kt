/*
 * Exposes the activity's openProfile as a function that takes a string.
 */
package ir.alrelix.mobile

internal fun openProfileReference(activity: ConnectedActivity): (String) -> Unit = activity::openProfile
