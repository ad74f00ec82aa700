package app.connection

import uniffi.els.UniElsConnection

/**
 * Example: builds a config, opens a connection through ElsSDK, registers a handler, sends a
 * message, reads the reply and closes the connection. The far end is the in-process stand-in of
 * uniffi.els, here answering each send with "echo:" and the payload.
 */
object ElsExample {
    fun run(): String {
        val config = ElsConnectionConfig.newBuilder()
            .setHost("els.local")
            .setAppKey(1001L)
            .setDeviceId("device-1")
            .build()
        val connection = ElsSDK.getInstance().createConnection("example", config, null)
        UniElsConnection.opened.take().responder = { "echo:".toByteArray() + it.data }
        // Server pushes of type 2 are answered with "ok".
        connection.setHandler(2) { "ok".toByteArray() }
        val reply = connection.sendMessage(connection.createMessage(1, "hello".toByteArray()), 5, 3)
        connection.close("example")
        ElsSDK.getInstance().removeConnection("example")
        return String(reply)
    }
}

fun main() {
    println(ElsExample.run())
}
