/*
 * Suspending function value that passes its string argument to AccountRepository.revokeIfCurrent
 * and waits for that call.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.data.AccountRepository

internal class RevokeIfCurrentAction(private val receiver: AccountRepository) : suspend (String) -> Unit { override suspend fun invoke(p1: String) = receiver.revokeIfCurrent(p1) }
