/*
 * Captures a repository, string, session record, generation and bridge, then passes them with each
 * received JSONObject to RoomRepository.setAccount$lambda$21 and returns its result.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.network.SocketBridge
import org.json.JSONObject

class RoomRepositoryExternalSyntheticLambda19(
    val repository: RoomRepository,
    val text: String,
    val record: SessionRecord,
    val generation: Long,
    val bridge: SocketBridge,
) : (JSONObject) -> Any? {

    override fun invoke(value: JSONObject): Any? {
        return RoomRepository.`setAccount$lambda$21`(repository, text, record, generation, bridge, value)
    }
}
