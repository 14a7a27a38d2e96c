/*
 * Holds a repository and one JSONObject, and each time it is invoked suspends on
 * repository.applyHistory with that same object.
 */
package ir.alrelix.mobile.data

import org.json.JSONObject

internal class RoomRepositorySetAccountSuspendLambda11(
    private val repository: RoomRepository,
    private val value: JSONObject,
) : suspend () -> Unit {

    override suspend fun invoke() {
        repository.applyHistory(value)
    }
}
