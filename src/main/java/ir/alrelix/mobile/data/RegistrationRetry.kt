package ir.alrelix.mobile.data

import ir.alrelix.mobile.network.SocketBridge
import kotlinx.coroutines.delay

internal class RegistrationRetry(
    val repository: RoomRepository,
    val expected: Long,
    val socket: SocketBridge,
) {
    suspend operator fun invoke() {
        delay(repository.registrationRetryDelay)
        // Reconnect only if neither the account generation nor the socket changed while waiting.
        if (
            repository.generation == expected &&
            repository.bridge === socket
        ) {
            // Cleared before reconnecting, so the repository no longer holds this retry once the
            // new connection starts.
            repository.registrationRetry = null
            // Disconnecting first forces a fresh connection.
            socket.socket.disconnect()
            socket.connect()
        }
    }
}
