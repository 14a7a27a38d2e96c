/*
 * Holds a repository, session record, generation and bridge, and on each no-argument call passes
 * them to RoomRepository.setAccount$lambda$11, returning its result.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.network.SocketBridge

class RoomRepositoryExternalSyntheticLambda7(
    val repository: RoomRepository,
    val record: SessionRecord,
    val generation: Long,
    val bridge: SocketBridge,
) : () -> Any? {

    override fun invoke(): Any? {
        return RoomRepository.`setAccount$lambda$11`(repository, record, generation, bridge)
    }
}
