/*
 * Holds a bridge, session record, repository, generation, flag and warmup queue, and on each
 * no-argument call passes all six unchanged to RoomRepository.setAccount$lambda$5, returning its
 * result.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.network.SocketBridge
import ir.alrelix.mobile.notifications.BackgroundWarmupQueue

class RoomRepositoryExternalSyntheticLambda0(
    val bridge: SocketBridge,
    val record: SessionRecord,
    val repository: RoomRepository,
    val generation: Long,
    val enabled: Boolean,
    val queue: BackgroundWarmupQueue,
) : () -> Any? {

    override fun invoke(): Any? {
        return RoomRepository.`setAccount$lambda$5`(bridge, record, repository, generation, enabled, queue)
    }
}
