/*
 * Where an account's realtime connection runs: in the app, under background notifications, or
 * paused.
 */
package ir.alrelix.mobile.notifications

internal enum class AccountRealtimeMode { APP, NOTIFICATIONS, PAUSED }
