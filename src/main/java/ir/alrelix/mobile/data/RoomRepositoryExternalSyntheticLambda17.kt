/*
 * Captures a repository, session record, generation and bridge, and forwards them with each
 * incoming JSONObject to RoomRepository.setAccount$lambda$19, returning its result.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.network.SocketBridge
import org.json.JSONObject

class RoomRepositoryExternalSyntheticLambda17(
    val repository: RoomRepository,
    val record: SessionRecord,
    val generation: Long,
    val bridge: SocketBridge,
) : (JSONObject) -> Any? {

    override fun invoke(value: JSONObject): Any? {
        return RoomRepository.`setAccount$lambda$19`(repository, record, generation, bridge, value)
    }
}
