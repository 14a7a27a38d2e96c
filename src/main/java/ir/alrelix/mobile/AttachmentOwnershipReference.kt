/*
 * Exposes Attachments.owns as a one-argument predicate on AttachmentScope, bound to the
 * Attachments instance given at construction.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.Attachments
import ir.alrelix.mobile.model.AttachmentScope
import kotlin.jvm.internal.FunctionReferenceImpl

private class AttachmentOwnershipReference(
    receiver: Attachments,
) : FunctionReferenceImpl(
    1,
    receiver,
    Attachments::class.java,
    "owns",
    "owns(Lir/alrelix/mobile/model/AttachmentScope;)Z",
    0,
),
    Function1<AttachmentScope, Boolean> {
    /**
     * Each call delegates to the bound receiver.
     */
    override fun invoke(p1: AttachmentScope): Boolean =
        (receiver as Attachments).owns(p1)
}
