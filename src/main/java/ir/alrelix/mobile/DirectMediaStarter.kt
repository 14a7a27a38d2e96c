/*
 * Starts direct media in the application for each emitted grant and call snapshot pair, ignoring
 * the pair's contents.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.RoomMediaGrant
import kotlinx.coroutines.flow.FlowCollector

internal class DirectMediaStarter(private val application: NativeApplication) : FlowCollector<Pair<RoomMediaGrant?, NativeCallSnapshot>> {
    override suspend fun emit(value: Pair<RoomMediaGrant?, NativeCallSnapshot>) {
        application.startDirectMedia()
    }
}
