/*
 * Revokes this session's token through the repository.
 */
package ir.alrelix.mobile.data

internal class SessionRevoke(
    val repository: RoomRepository,
    val record: SessionRecord,
) {
    suspend operator fun invoke() {
        repository.revoke(record.token)
    }
}
