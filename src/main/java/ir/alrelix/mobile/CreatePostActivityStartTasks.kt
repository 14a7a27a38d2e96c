/*
 * Launches five concurrent coroutines in the caller's scope and returns without waiting; the last
 * feeds media grant emissions to a MediaGrantCollector.
 */
package ir.alrelix.mobile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.startCreatePostTasks(activity: CreatePostActivity) {
    launch { onStartTask1(activity) }
    launch { onStartTask2(activity) }
    launch { onStartTask3(activity) }
    launch { onStartTask4(activity) }
    launch { activity.app.mediaGrant.collect(MediaGrantCollector(activity)) }
}
