/*
 * Wraps a bridge connection so callers can send blocking request/reply messages and receive typed
 * incoming messages through registered handlers. start launches registration of the message and
 * event callbacks on a private IO scope. Incoming messages are routed to the handler for their
 * type, and replies or acks go back out on that same scope. A single connected flag, true from
 * construction, gates sending and all callback forwarding; close clears it before disconnecting
 * and cancelling the scope.
 */
package app.connection

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import uniffi.els.UniBizMode
import uniffi.els.UniElsCloseReason
import uniffi.els.UniElsConnection
import uniffi.els.UniElsException
import uniffi.els.UniEventCallback
import uniffi.els.UniMsgCallback
import uniffi.els.UniSerializeAlg

/**
 * 业务连接的 Kotlin 协程封装。
 */
class ElsConnectionImpl(
    private val tag: String,
    private val connection: UniElsConnection,
    private val config: ElsConnectionConfig,
    private val listener: ConnectionListener?
) : BizConnection {
    /**
     * Handlers keyed by message type, written from any thread and read on bridge callback threads;
     * setting the same type again replaces the earlier handler.
     */
    private val callbacks: ConcurrentHashMap<Int, MessageHandler> = ConcurrentHashMap()
    private val connected: AtomicBoolean = AtomicBoolean(true)
    /**
     * SupervisorJob keeps one failed reply or ack launch from cancelling the others; only close
     * cancels this scope.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * 关闭这条连接。
     */
    fun close(connectionTag: String) {
        // A tag for another connection makes the call a no-op, so the flag stays set and the scope
        // keeps running.
        if (connectionTag != this.tag) {
            return
        }
        // Cleared before disconnecting so callbacks fired during teardown are dropped by their
        // connected checks.
        this.connected.set(false)
        try {
            runBlocking(Dispatchers.IO) {
                // NonCancellable lets disconnect run to completion; its exceptions are swallowed
                // and the finally block still cancels the scope, along with any pending reply or
                // ack sends.
                withContext(NonCancellable) {
                    this@ElsConnectionImpl.connection.disconnect()
                }
            }
        } catch (_: Exception) {
        } finally {
            this.scope.cancel()
        }
    }

    /**
     * 启动 bridge 回调。
     */
    fun start() {
        // The two registrations run as separate coroutines, so no order between them is
        // guaranteed.
        this.scope.launch { this@ElsConnectionImpl.registerMsgCallback() }
        this.scope.launch { this@ElsConnectionImpl.registerEventCallback() }
    }

    /**
     * Only the flag is checked, so after close sendMessage fails with CONNECTION_ALREADY_CLOSED
     * without touching the bridge.
     */
    private fun checkOpen() {
        if (!this.connected.get()) throw ConnectionException(
            ErrorCode.CONNECTION_ALREADY_CLOSED,
            "Connection is closed"
        )
    }

    private suspend fun registerMsgCallback() {
        this.connection.setUniMsgCallBack(object : UniMsgCallback {
            override fun onBizMessageReceived(
                id: UInt,
                type: UByte,
                data: ByteArray,
                bizMode: UniBizMode
            ) {
                if (!this@ElsConnectionImpl.connected.get()) return
                val incoming = IncomingMessage(type.toInt() and 0xFF, data, id.toInt())
                // Keys range 0..255, e.g. type byte 0xC8 looks up key 200; with no handler the
                // message is dropped and neither reply nor ack is sent.
                val handler = this@ElsConnectionImpl.callbacks[type.toInt() and 0xFF] ?: return
                val response = handler.onBizMessageReceived(incoming)
                when (bizMode) {
                    // A non-null handler result goes back unserialized as REPLY_ANSWER with the
                    // incoming id, passing 5 as timeout and retries; a null result sends nothing,
                    // and send failures are ignored.
                    UniBizMode.NEED_ANSWER -> if (response != null) this@ElsConnectionImpl.scope.launch {
                        try {
                            this@ElsConnectionImpl.connection.sendBizMessage(
                                type,
                                response,
                                UniSerializeAlg.NONE,
                                UniBizMode.REPLY_ANSWER,
                                id,
                                5u,
                                5u
                            )
                        } catch (_: Exception) {
                        }
                    }

                    // The ack is sent after the handler returns, whatever it returned, and
                    // failures are ignored.
                    UniBizMode.NEED_ACK -> this@ElsConnectionImpl.scope.launch {
                        try {
                            this@ElsConnectionImpl.connection.sendAck(type, id, 5u)
                        } catch (_: Exception) {
                        }
                    }

                    else -> {}
                }
            }
        })
    }

    override fun createMessage(type: Int, data: ByteArray): Message {
        // Blocks the calling thread until the bridge generates an id.
        return IncomingMessage(type = type, data = data, id = runBlocking { this@ElsConnectionImpl.connection.genMessageId().toInt() })
    }

    @Throws(ConnectionException::class, InterruptedException::class)
    override fun sendMessage(message: Message, timeout: Int, retries: Int): ByteArray {
        this.checkOpen()
        try {
            return runBlocking {
                this@ElsConnectionImpl.connection.sendBizMessage(
                    message.type.toUByte(),
                    message.data,
                    UniSerializeAlg.PROTO_BUF,
                    UniBizMode.NEED_ANSWER,
                    message.id.toUInt(),
                    timeout.toUInt(),
                    retries.toUInt()
                )
            } ?: throw ConnectionException(ErrorCode.INTERNAL_ERROR, "Failed to get reply from server")
        } catch (e: UniElsException) {
            throw ConnectionException.from(e)
        }
    }

    /**
     * Returns this for chaining; handlers can be set before or after start.
     */
    fun setHandler(type: Int, handler: MessageHandler): BizConnection {
        this.callbacks[type] = handler
        return this
    }

    private suspend fun registerEventCallback() {
        this.connection.setUniEventCallBack(object : UniEventCallback {
            override fun onClosed(reason: UniElsCloseReason) {
                // Once close has cleared the flag, close events are ignored, so registry removal
                // and the listener call happen only while the flag is set.
                if (!this@ElsConnectionImpl.connected.get()) return
                val closeReason = when (reason) {
                    UniElsCloseReason.USER -> CloseReason.CLOSED_BY_USER
                    UniElsCloseReason.INVALID_DEVICE_ID -> CloseReason.INVALID_DEVICE_ID
                    UniElsCloseReason.BLACK_LIST_DEVICE_ID -> CloseReason.BLACK_DEVICE_ID
                    UniElsCloseReason.KICKED_OUT -> CloseReason.KICKED_OUT
                }
                // The connection leaves the SDK registry before the listener is told.
                ElsSDK.getInstance().removeConnection(this@ElsConnectionImpl.tag)
                this@ElsConnectionImpl.listener?.onClosed(closeReason)
            }

            override fun onConnected() {
                if (!this@ElsConnectionImpl.connected.get()) return
                this@ElsConnectionImpl.listener?.onConnected()
            }

            override fun onConnecting() {
                if (!this@ElsConnectionImpl.connected.get()) return
                this@ElsConnectionImpl.listener?.onConnecting()
            }

            override fun onDisconnected(reason: String) {
                if (!this@ElsConnectionImpl.connected.get()) return
                this@ElsConnectionImpl.listener?.onDisconnected(reason)
            }
        })
    }
}
