// Stand-in for the native ELS binding (uniffi.els), which no registry serves. It is not the native
// library: a UniElsConnection here is an in-process link whose far end the caller drives — deliver
// a message to the registered callback, answer the sends (responder), report a close — and whose
// outgoing replies and acks land in queues the far end can read.
package uniffi.els

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger

enum class UniBizMode { NEED_ANSWER, REPLY_ANSWER, NEED_ACK }

enum class UniSerializeAlg { NONE, PROTO_BUF }

enum class UniElsCloseReason { USER, INVALID_DEVICE_ID, BLACK_LIST_DEVICE_ID, KICKED_OUT }

open class UniElsException(message: String) : Exception(message)

interface UniMsgCallback {
    fun onBizMessageReceived(id: UInt, type: UByte, data: ByteArray, bizMode: UniBizMode)
}

interface UniEventCallback {
    fun onClosed(reason: UniElsCloseReason)
    fun onConnected()
    fun onConnecting()
    fun onDisconnected(reason: String)
}

class UniElsConnection(val host: String, val appKey: Long, val deviceId: String) {
    /** A message the near end sent, as the far end receives it. */
    class Frame(val type: UByte, val data: ByteArray, val alg: UniSerializeAlg, val bizMode: UniBizMode, val id: UInt)

    /** The far end's answer to a NEED_ANSWER send; null means no answer. */
    @Volatile
    var responder: (Frame) -> ByteArray? = { null }

    /** Sends the far end received without answering them (replies and one-way messages). */
    val received = LinkedBlockingQueue<Frame>()

    /** Acks the far end received, as (type, id). */
    val acks = LinkedBlockingQueue<Pair<UByte, UInt>>()

    private val nextId = AtomicInteger(0)
    private var msgCallback: UniMsgCallback? = null
    private var eventCallback: UniEventCallback? = null
    // What the far end sent before the near end registered a callback; handed over at registration.
    private val heldMessages = ArrayList<(UniMsgCallback) -> Unit>()
    private val heldEvents = ArrayList<(UniEventCallback) -> Unit>()

    @Volatile
    private var closed = false

    init {
        opened.put(this)
    }

    suspend fun setUniMsgCallBack(callback: UniMsgCallback) {
        val held = synchronized(this) { this.msgCallback = callback; ArrayList(heldMessages).also { heldMessages.clear() } }
        held.forEach { it(callback) }
    }

    suspend fun setUniEventCallBack(callback: UniEventCallback) {
        val held = synchronized(this) { this.eventCallback = callback; ArrayList(heldEvents).also { heldEvents.clear() } }
        // The in-process link is up from the start.
        callback.onConnected()
        held.forEach { it(callback) }
    }

    suspend fun genMessageId(): UInt = nextId.incrementAndGet().toUInt()

    suspend fun sendBizMessage(
        type: UByte,
        data: ByteArray,
        alg: UniSerializeAlg,
        bizMode: UniBizMode,
        id: UInt,
        timeout: UInt,
        retries: UInt
    ): ByteArray? {
        if (closed) throw UniElsException("connection closed")
        val frame = Frame(type, data, alg, bizMode, id)
        if (bizMode == UniBizMode.NEED_ANSWER) return responder(frame)
        received.put(frame)
        return null
    }

    suspend fun sendAck(type: UByte, id: UInt, timeout: UInt) {
        if (closed) throw UniElsException("connection closed")
        acks.put(type to id)
    }

    suspend fun disconnect() {
        closed = true
        report { it.onClosed(UniElsCloseReason.USER) }
    }

    // ---- the far end ----

    /** The far end sends a message; it reaches the message callback (held until one is registered). */
    fun deliver(id: UInt, type: UByte, data: ByteArray, bizMode: UniBizMode) {
        val callback = synchronized(this) {
            if (msgCallback == null) heldMessages.add { it.onBizMessageReceived(id, type, data, bizMode) }
            msgCallback
        }
        callback?.onBizMessageReceived(id, type, data, bizMode)
    }

    /** The far end drops the connection for the given reason. */
    fun reportClosed(reason: UniElsCloseReason) {
        closed = true
        report { it.onClosed(reason) }
    }

    private fun report(event: (UniEventCallback) -> Unit) {
        val callback = synchronized(this) {
            if (eventCallback == null) heldEvents.add(event)
            eventCallback
        }
        callback?.let(event)
    }

    companion object {
        /** Every connection opened in this process, in order: where the far end picks them up. */
        val opened = LinkedBlockingQueue<UniElsConnection>()
    }
}
