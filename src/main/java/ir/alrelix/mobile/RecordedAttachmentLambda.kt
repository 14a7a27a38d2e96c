/*
 * Captures an attachment scope, id and message attachment at construction, so a later no-argument
 * call passes them to the application's recordedAttachmentLambda2.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.AttachmentScope
import ir.alrelix.mobile.model.MessageAttachment

private class RecordedAttachmentLambda(
    private val application: NativeApplication,
    private val scope: AttachmentScope,
    private val id: String,
    private val attachment: MessageAttachment,
) : () -> Unit {
    override fun invoke() {
        application.recordedAttachmentLambda2(scope, id, attachment)
    }
}
