/*
 * Collects app media grants, passing each one to a collector that refreshes this activity's dock.
 */
package ir.alrelix.mobile

internal suspend fun RoomActivitiesActivity.collectMediaGrant() { app.mediaGrant.collect(RoomActivitiesActivityMediaGrantCollector(this)) }
