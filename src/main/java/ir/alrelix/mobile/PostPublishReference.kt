/*
 * Suspend function object that forwards a draft, a token, a cancellation check and a progress
 * callback to publish on the PostUploadHttp receiver. It returns publish's JSONObject result.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.model.PostDraft
import ir.alrelix.mobile.network.PostUploadHttp
import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

/** Bound reference to [PostUploadHttp.publish]. */
internal class PostPublishReference(receiver: Any) : FunctionReferenceImpl(
    5,
    receiver,
    PostUploadHttp::class.java,
    "publish",
    "publish(Lir/alrelix/mobile/model/PostDraft;Ljava/lang/String;Lkotlin/jvm/functions/Function0;Lkotlin/jvm/functions/Function1;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0
), suspend (PostDraft, String, () -> Boolean, (Long) -> Unit) -> JSONObject {
    /**
     * The cast fails if the receiver is not a PostUploadHttp. Cancellation and progress callbacks
     * pass through unchanged.
     */
    override suspend operator fun invoke(
        draft: PostDraft,
        token: String,
        cancelled: () -> Boolean,
        progress: (Long) -> Unit
    ): JSONObject = (receiver as PostUploadHttp).publish(draft, token, cancelled, progress)
}
