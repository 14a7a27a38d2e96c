/*
 * Callable that forwards one AccountEvent to postChanged on the NativeApplication held as
 * receiver; any other receiver type fails the cast.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.AccountEvent
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [NativeApplication.postChanged]. */
internal class PostChangedReference(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    NativeApplication::class.java,
    "postChanged",
    "postChanged(Lir/alrelix/mobile/data/AccountEvent;)V",
    0
), (AccountEvent) -> Unit {
    override fun invoke(event: AccountEvent) = (receiver as NativeApplication).postChanged(event)
}
