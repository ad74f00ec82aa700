package app.connection

/**
 * A message on a business connection: its type, payload and message id.
 */
interface Message {
    val type: Int
    val data: ByteArray
    val id: Int
}

/**
 * A message as created for sending or as received from the server.
 */
class IncomingMessage(
    override val type: Int,
    override val data: ByteArray,
    override val id: Int,
) : Message

/**
 * Handles incoming messages of one type; the returned bytes answer a NEED_ANSWER message,
 * null sends no answer.
 */
fun interface MessageHandler {
    fun onBizMessageReceived(message: IncomingMessage): ByteArray?
}

/**
 * Hears of the connection's state.
 */
interface ConnectionListener {
    fun onConnecting() {}
    fun onConnected() {}
    fun onDisconnected(reason: String) {}
    fun onClosed(reason: CloseReason) {}
}

/**
 * A business long connection.
 */
interface BizConnection {
    fun createMessage(type: Int, data: ByteArray): Message

    /**
     * Sends the message and blocks until its reply arrives.
     */
    fun sendMessage(message: Message, timeout: Int, retries: Int): ByteArray
}
