/*
 * Tests ElsConnectionImpl against the in-process uniffi.els far end. Each test opens a connection
 * through the ElsSDK singleton and takes the matching far end from UniElsConnection.opened. It
 * then delivers frames, sets a responder or reports a close from that side, and checks what the
 * Kotlin side answers, sends or reports. Every test uses its own tag because the SDK registry is
 * shared between tests.
 */
package app.connection

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import uniffi.els.UniBizMode
import uniffi.els.UniElsCloseReason
import uniffi.els.UniElsConnection
import uniffi.els.UniSerializeAlg

class ElsConnectionTest {
    /**
     * This config fills the three fields the builder requires, so every connection here passes
     * validation.
     */
    private val config = ElsConnectionConfig.newBuilder().setHost("els.local").setAppKey(7L).setDeviceId("d1").build()

    private fun open(tag: String, listener: ConnectionListener? = null): Pair<ElsConnectionImpl, UniElsConnection> =
        ElsSDK.getInstance().createConnection(tag, config, listener) to UniElsConnection.opened.take()

    @Test
    fun builderRequiresHostAppKeyAndDeviceId() {
        // The lambda gives a fresh valid builder on each call, so each assertion below breaks
        // exactly one field: an empty host, a zero appKey or an empty deviceId.
        val full = { ElsConnectionConfig.newBuilder().setHost("h").setAppKey(1L).setDeviceId("d") }
        assertEquals("h", full().build().host)
        assertThrows(IllegalArgumentException::class.java) { full().setHost("").build() }
        assertThrows(IllegalArgumentException::class.java) { full().setAppKey(0L).build() }
        assertThrows(IllegalArgumentException::class.java) { full().setDeviceId("").build() }
    }

    @Test
    fun incomingMessagesAreAnsweredAndAcked() {
        val (connection, far) = open("in")
        // The handler for type 200 prefixes "re:" to the payload. For the NEED_ANSWER delivery
        // below, the reply must come back as REPLY_ANSWER with the same type 200 and id 9.
        connection.setHandler(200) { "re:".toByteArray() + it.data }
        far.deliver(9u, 200u, "q".toByteArray(), UniBizMode.NEED_ANSWER)
        val reply = far.received.poll(5, TimeUnit.SECONDS)!!
        assertEquals(listOf(200.toUByte(), 9u, UniBizMode.REPLY_ANSWER), listOf(reply.type, reply.id, reply.bizMode))
        assertArrayEquals("re:q".toByteArray(), reply.data)
        // A NEED_ACK delivery produces only an acknowledgement, as the pair (type, id) on acks,
        // and no data frame.
        far.deliver(10u, 200u, "p".toByteArray(), UniBizMode.NEED_ACK)
        assertEquals(200.toUByte() to 10u, far.acks.poll(5, TimeUnit.SECONDS))
        connection.close("in")
    }

    @Test
    fun sendMasksTheTypeAndANullReplyIsAnInternalError() {
        val (connection, far) = open("send")
        val sent = LinkedBlockingQueue<UniElsConnection.Frame>()
        // The responder records each outgoing frame. It returns null for an empty payload, and the
        // assertion at the end expects that null to reach the caller as INTERNAL_ERROR.
        far.responder = { sent.put(it); if (it.data.isEmpty()) null else "ok".toByteArray() }
        val message = connection.createMessage(300, "x".toByteArray())
        assertArrayEquals("ok".toByteArray(), connection.sendMessage(message, 5, 1))
        val frame = sent.take()
        // Type 300 goes out as 44 because 300 is 0x12C and only the low byte, 0x2C, survives. The
        // frame id equals the message id as UInt, and PROTO_BUF is the serialisation.
        assertEquals(listOf(44.toUByte(), message.id.toUInt(), UniSerializeAlg.PROTO_BUF), listOf(frame.type, frame.id, frame.alg))
        val e = assertThrows(ConnectionException::class.java) { connection.sendMessage(connection.createMessage(1, ByteArray(0)), 5, 1) }
        assertEquals(ErrorCode.INTERNAL_ERROR, e.code)
        connection.close("send")
    }

    @Test
    fun closeOnlyByItsOwnTagAndAClosedConnectionRefusesSends() {
        val (connection, far) = open("mine")
        far.responder = { it.data }
        // Closing with a tag other than the creating one leaves the connection open, so the echo
        // send below still succeeds.
        connection.close("other")
        assertArrayEquals("a".toByteArray(), connection.sendMessage(connection.createMessage(1, "a".toByteArray()), 5, 1))
        connection.close("mine")
        // After the close with its own tag, a send fails with CONNECTION_ALREADY_CLOSED instead of
        // reaching the far end.
        val e = assertThrows(ConnectionException::class.java) { connection.sendMessage(connection.createMessage(1, "a".toByteArray()), 5, 1) }
        assertEquals(ErrorCode.CONNECTION_ALREADY_CLOSED, e.code)
    }

    @Test
    fun closeReasonsAreMappedAfterTheConnectionIsRemoved() {
        val expected = mapOf(
            UniElsCloseReason.USER to CloseReason.CLOSED_BY_USER,
            UniElsCloseReason.INVALID_DEVICE_ID to CloseReason.INVALID_DEVICE_ID,
            UniElsCloseReason.BLACK_LIST_DEVICE_ID to CloseReason.BLACK_DEVICE_ID,
            UniElsCloseReason.KICKED_OUT to CloseReason.KICKED_OUT,
        )
        // Each reason gets its own tag and connection, so a callback from one iteration cannot
        // satisfy another.
        for ((uniReason, reason) in expected) {
            val heard = LinkedBlockingQueue<Pair<CloseReason, ElsConnectionImpl?>>()
            val tag = "closed-$uniReason"
            val (_, far) = open(tag, object : ConnectionListener {
                override fun onClosed(reason: CloseReason) {
                    // The registry is looked up inside onClosed. The null asserted after this call
                    // shows the connection is already removed before the listener runs.
                    heard.put(reason to ElsSDK.getInstance().getConnection(tag))
                }
            })
            far.reportClosed(uniReason)
            val (got, registered) = heard.poll(5, TimeUnit.SECONDS)!!
            assertEquals(reason, got)
            assertNull(registered)
        }
    }
}
