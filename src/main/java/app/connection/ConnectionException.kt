package app.connection

import uniffi.els.UniElsException

enum class ErrorCode {
    CONNECTION_ALREADY_CLOSED,
    INTERNAL_ERROR,
}

/**
 * Why the server closed a connection.
 */
enum class CloseReason {
    CLOSED_BY_USER,
    INVALID_DEVICE_ID,
    BLACK_DEVICE_ID,
    KICKED_OUT,
}

class ConnectionException(
    val code: ErrorCode,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {
    companion object {
        /**
         * Wraps an error of the native binding.
         */
        fun from(e: UniElsException) = ConnectionException(ErrorCode.INTERNAL_ERROR, e.message ?: "els error", e)
    }
}
