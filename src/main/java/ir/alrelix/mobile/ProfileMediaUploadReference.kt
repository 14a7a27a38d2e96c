/*
 * Binds ProfileMediaHttp.upload to a suspend function value, so callers can pass the kind, parts,
 * framing and an optional string and receive a JSONObject.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.ProfileFraming
import ir.alrelix.mobile.model.ProfileMediaKind
import ir.alrelix.mobile.model.ProfileMediaPart
import ir.alrelix.mobile.network.ProfileMediaHttp
import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

/**
 * Arity 7 is the six parameters plus the Continuation named last in the signature.
 */
private class ProfileMediaUploadReference(
    receiver: ProfileMediaHttp,
) : FunctionReferenceImpl(
    7,
    receiver,
    ProfileMediaHttp::class.java,
    "upload",
    "upload(Lir/alrelix/mobile/model/ProfileMediaKind;Ljava/util/List;Lir/alrelix/mobile/model/ProfileFraming;Ljava/lang/String;Lkotlin/jvm/functions/Function0;Lkotlin/jvm/functions/Function2;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
),
    suspend (ProfileMediaKind, List<ProfileMediaPart>, ProfileFraming, String?, Function0<Boolean>, Function2<Long, Long, Unit>) -> JSONObject {
    /**
     * The Boolean supplier and the two-Long callback go to upload unchanged; how they are used is
     * decided inside upload.
     */
    override suspend fun invoke(
        p1: ProfileMediaKind,
        p2: List<ProfileMediaPart>,
        p3: ProfileFraming,
        p4: String?,
        p5: Function0<Boolean>,
        p6: Function2<Long, Long, Unit>,
    ): JSONObject = (receiver as ProfileMediaHttp).upload(p1, p2, p3, p4, p5, p6)
}
