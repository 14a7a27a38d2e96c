/*
 * Pushes each call snapshot into the activity's dock along with the media grant value current at
 * that moment.
 */
package ir.alrelix.mobile

import kotlinx.coroutines.flow.FlowCollector

class PostActivityMediaCallCollector(
    @JvmField val `$tmp0`: PostActivity
) : FlowCollector<NativeCallSnapshot> {
    override suspend fun emit(value: NativeCallSnapshot) {
        `$tmp0`.dock.update(value, `$tmp0`.app.mediaGrant.value)
    }
}
