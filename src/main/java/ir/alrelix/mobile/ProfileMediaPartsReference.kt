/*
 * Binds ProfileMediaFiles.parts to a suspend function value that turns a media draft and framing
 * into a list of ProfileMediaPart.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.ProfileMediaFiles
import ir.alrelix.mobile.model.ProfileFraming
import ir.alrelix.mobile.model.ProfileMediaDraft
import ir.alrelix.mobile.model.ProfileMediaPart
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 4 counts the Continuation that the signature string lists after the three visible
 * parameters.
 */
private class ProfileMediaPartsReference(
    receiver: ProfileMediaFiles,
) : FunctionReferenceImpl(
    4,
    receiver,
    ProfileMediaFiles::class.java,
    "parts",
    "parts(Lir/alrelix/mobile/model/ProfileMediaDraft;Lir/alrelix/mobile/model/ProfileFraming;Lkotlin/jvm/functions/Function0;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
),
    suspend (ProfileMediaDraft, ProfileFraming, Function0<Boolean>) -> List<ProfileMediaPart> {
    /**
     * The Boolean supplier is passed through to parts unchanged.
     */
    override suspend fun invoke(
        p1: ProfileMediaDraft,
        p2: ProfileFraming,
        p3: Function0<Boolean>,
    ): List<ProfileMediaPart> =
        (receiver as ProfileMediaFiles).parts(p1, p2, p3)
}
