/*
 * Wraps Attachments.adoptVoice as a three-argument function value, so callers can pass a scope, a
 * file and a Long and get its Boolean result.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.Attachments
import ir.alrelix.mobile.model.AttachmentScope
import java.io.File
import kotlin.jvm.internal.FunctionReferenceImpl

private class AdoptVoiceReference(
    receiver: Attachments,
) : FunctionReferenceImpl(
    3,
    receiver,
    Attachments::class.java,
    "adoptVoice",
    "adoptVoice\$app(Lir/alrelix/mobile/model/AttachmentScope;Ljava/io/File;J)Z",
    0,
),
    Function3<AttachmentScope, File, Long, Boolean> {
    /**
     * Casts the stored receiver back to Attachments.
     */
    override fun invoke(p1: AttachmentScope, p2: File, p3: Long): Boolean =
        (receiver as Attachments).adoptVoice(p1, p2, p3)
}
