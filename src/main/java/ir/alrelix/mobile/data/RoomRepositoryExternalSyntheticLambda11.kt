/*
 * Captures a repository, generation and bridge, and forwards them plus each incoming JSONObject to
 * RoomRepository.setAccount$lambda$15, returning whatever it returns.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.network.SocketBridge
import org.json.JSONObject

class RoomRepositoryExternalSyntheticLambda11(
    val repository: RoomRepository,
    val generation: Long,
    val bridge: SocketBridge,
) : (JSONObject) -> Any? {

    override fun invoke(value: JSONObject): Any? {
        return RoomRepository.`setAccount$lambda$15`(repository, generation, bridge, value)
    }
}
