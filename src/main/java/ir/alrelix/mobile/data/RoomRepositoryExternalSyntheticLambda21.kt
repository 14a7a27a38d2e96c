/*
 * Captures a repository, bridge and generation, forwarding them in that order with each JSONObject
 * to RoomRepository.setAccount$lambda$23 and returning its result.
 */
package ir.alrelix.mobile.data

import ir.alrelix.mobile.network.SocketBridge
import org.json.JSONObject

class RoomRepositoryExternalSyntheticLambda21(
    val repository: RoomRepository,
    val bridge: SocketBridge,
    val generation: Long,
) : (JSONObject) -> Any? {

    override fun invoke(value: JSONObject): Any? {
        return RoomRepository.`setAccount$lambda$23`(repository, bridge, generation, value)
    }
}
