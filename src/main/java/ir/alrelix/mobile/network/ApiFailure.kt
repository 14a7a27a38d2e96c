package ir.alrelix.mobile.network

/**
 * A reply outside 2xx: the HTTP status, the server's error code (empty when none) and its message.
 */
class ApiFailure(val status: Int, val code: String, message: String) : Exception(message)
