/*
 * Phases of background delivery, each carrying its title text; backgroundNoticePhase computes
 * them, or they are set directly when delivery is blocked.
 */
package ir.alrelix.mobile.notifications

internal enum class BackgroundNoticePhase(val title: String) {
    OFF("Background notifications off"),
    STARTING("Zand notifications starting"),
    CONNECTED("Zand notifications connected"),
    RECONNECTING("Zand notifications reconnecting"),
    OFFLINE("Zand notifications offline"),
    BATTERY_PAUSED("Zand notifications paused"),
    BLOCKED("Background notifications blocked")
}
