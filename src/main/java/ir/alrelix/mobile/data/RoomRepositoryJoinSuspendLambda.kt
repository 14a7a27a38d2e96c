package ir.alrelix.mobile.data

/**
 * Expected generation is fixed at construction and compared against the repository's current
 * value.
 */
internal class RoomRepositoryJoinSuspendLambda(
    private val repository: RoomRepository,
    private val expected: Long,
) : suspend (RoomSnapshot) -> Boolean {

    // Done once connected, or when a newer generation has replaced the awaited one.
    override suspend fun invoke(snapshot: RoomSnapshot): Boolean {
        return snapshot.connected || repository.generation != expected
    }
}
