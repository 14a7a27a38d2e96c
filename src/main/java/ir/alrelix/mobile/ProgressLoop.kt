/*
 * Calls progress about every 500 ms while the given scope stays active; cancellation also
 * interrupts the pending delay.
 */
package ir.alrelix.mobile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun RoomActivitiesActivity.pollProgress(scope: CoroutineScope) { while (scope.isActive) { progress(); delay(500) } }
