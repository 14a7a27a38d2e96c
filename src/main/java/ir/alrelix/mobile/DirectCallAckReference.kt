/*
 * Makes RoomRepository.directCallAck usable as a suspend function value that takes two strings and
 * a JSON object and returns a JSON object.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.RoomRepository
import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

/**
 * Arity 4 counts the Continuation parameter listed in the signature string.
 */
private class DirectCallAckReference(
    receiver: RoomRepository,
) : FunctionReferenceImpl(
    4,
    receiver,
    RoomRepository::class.java,
    "directCallAck",
    "directCallAck(Ljava/lang/String;Ljava/lang/String;Lorg/json/JSONObject;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
),
    suspend (String, String, JSONObject) -> JSONObject {
    override suspend fun invoke(p1: String, p2: String, p3: JSONObject): JSONObject =
        (receiver as RoomRepository).directCallAck(p1, p2, p3)
}
