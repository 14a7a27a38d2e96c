/*
 * Wraps a screenLambda3 call on a fixed service, engine and text as a function that takes no
 * arguments.
 */
package ir.alrelix.mobile.call

import ir.alrelix.mobile.media.NativeMediaEngine

internal class ScreenLambda(
    private val service: NativeCallService,
    private val engine: NativeMediaEngine,
    private val text: String,
) : () -> Any? {

    override fun invoke(): Any? = NativeCallService.screenLambda3(service, engine, text)
}
