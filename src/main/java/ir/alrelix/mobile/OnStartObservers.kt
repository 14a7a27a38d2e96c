/*
 * Launches six coroutines on the given scope when a group screen starts: five start tasks and one
 * collector of room events. An event is handled only when the activity reports valid and the event
 * belongs to the current account session. It is then routed by name to reactions, the repository,
 * or a reload. Every reload goes through activity.refresh, so a new load cancels the previous job
 * first.
 */
package ir.alrelix.mobile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class OnStartObservers(private val activity: GroupActivity) {
    suspend fun observe(scope: CoroutineScope) {
        scope.launch { startTask1(activity) }
        scope.launch { startTask2(activity) }
        scope.launch { startTask3(activity) }
        scope.launch { startTask4(activity) }
        scope.launch { startTask5(activity) }
        scope.launch {
                activity.app.rooms.events.collect { event ->
                    if (activity.valid() && event.belongsTo(activity.app.account.state.value.session)) {
                        when (event.name) {
                            "message:reactions" ->
                                activity.reactions.receive(event.value)
                            "realtime:ready" -> {
                                // Cancel the previous load before launching a new one on the
                                // activity's own scope, so refresh always refers to the latest
                                // load.
                                activity.refresh?.cancel()
                                activity.refresh = activity.scope.launch { activity.repo.load() }
                            }
                            "group:message" ->
                                activity.repo.receive(event.value)
                            "group:changed" -> {
                                // The dialog is closed and the data reloaded only when
                                // repo.changed returns true for this group id.
                                val changed = event.value.optString("groupId")
                                if (activity.repo.changed(changed)) {
                                    activity.dialog?.dismiss()
                                    activity.refresh?.cancel()
                                    activity.refresh = activity.scope.launch { activity.repo.load() }
                                }
                            }
                            "friend:removed" -> {
                                // Unlike group:changed, the result of changed is ignored here, so
                                // the dialog is always closed and a reload always follows.
                                activity.repo.changed(activity.selected)
                                activity.dialog?.dismiss()
                                activity.refresh?.cancel()
                                activity.refresh = activity.scope.launch { activity.repo.load() }
                            }
                            else -> {}
                        }
                    }
                }
        }
    }
}
