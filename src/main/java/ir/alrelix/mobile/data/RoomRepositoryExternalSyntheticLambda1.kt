/*
 * Captures a repository, a string, a generation and a bridge, then passes them with each received
 * JSONObject to RoomRepository.setAccount$lambda$24 and returns its result.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.network.SocketBridge
import org.json.JSONObject

class RoomRepositoryExternalSyntheticLambda1(
    val repository: RoomRepository,
    val text: String,
    val generation: Long,
    val bridge: SocketBridge,
) : (JSONObject) -> Any? {

    override fun invoke(value: JSONObject): Any? {
        return RoomRepository.`setAccount$lambda$24`(repository, text, generation, bridge, value)
    }
}
