/*
 * Adapts NativeApplication.postChanged to a plain function value that forwards each AccountEvent
 * unchanged.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.AccountEvent

internal class PostChangedHandler(private val receiver: NativeApplication) : (AccountEvent) -> Unit { override fun invoke(p1: AccountEvent) = receiver.postChanged(p1) }
