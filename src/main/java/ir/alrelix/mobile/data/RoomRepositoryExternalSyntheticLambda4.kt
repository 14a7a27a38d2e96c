/*
 * Holds seven values, a flag, warmup queue, repository, string, session record, generation and
 * bridge, and passes them in that order, followed by each received JSONObject, to
 * RoomRepository.setAccount$lambda$8, returning its result.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.network.SocketBridge
import ir.alrelix.mobile.notifications.BackgroundWarmupQueue
import org.json.JSONObject

class RoomRepositoryExternalSyntheticLambda4(
    val enabled: Boolean,
    val queue: BackgroundWarmupQueue,
    val repository: RoomRepository,
    val text: String,
    val record: SessionRecord,
    val generation: Long,
    val bridge: SocketBridge,
) : (JSONObject) -> Any? {

    override fun invoke(value: JSONObject): Any? {
        return RoomRepository.`setAccount$lambda$8`(enabled, queue, repository, text, record, generation, bridge, value)
    }
}
