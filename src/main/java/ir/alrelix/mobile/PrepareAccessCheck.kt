/*
 * Exposes the network access check as a suspending callable object.
 */
package ir.alrelix.mobile

import ir.alrelix.mobile.network.RecordedMediaHttp

class PrepareAccessCheck(
    private val network: RecordedMediaHttp
) {
    suspend operator fun invoke() {
        network.checkAccess()
    }
}
