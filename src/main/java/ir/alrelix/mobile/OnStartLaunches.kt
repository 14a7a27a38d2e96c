/*
 * Starts seven independent coroutines in the given scope: four start tasks, the call-state and
 * media-grant collectors, and the progress poll, all cancelled together with that scope.
 */
package ir.alrelix.mobile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun RoomActivitiesActivity.launchOnStartJobs(scope: CoroutineScope) {
    scope.launch { onStartTask1() }
    scope.launch { onStartTask2() }
    scope.launch { onStartTask3() }
    scope.launch { onStartTask4() }
    scope.launch { collectCallState() }
    scope.launch { collectMediaGrant() }
    // The child coroutine's own scope is passed, so the poll loop ends when that job is cancelled.
    scope.launch { pollProgress(this) }
}
