/*
 * Holds a warmup queue, repository, generation and bridge, and on each no-argument call passes
 * them in that order to RoomRepository.setAccount$lambda$6, returning its result.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.network.SocketBridge
import ir.alrelix.mobile.notifications.BackgroundWarmupQueue

class RoomRepositoryExternalSyntheticLambda2(
    val queue: BackgroundWarmupQueue,
    val repository: RoomRepository,
    val generation: Long,
    val bridge: SocketBridge,
) : () -> Any? {

    override fun invoke(): Any? {
        return RoomRepository.`setAccount$lambda$6`(queue, repository, generation, bridge)
    }
}
