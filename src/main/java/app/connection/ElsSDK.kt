package app.connection

import java.util.concurrent.ConcurrentHashMap
import uniffi.els.UniElsConnection

/**
 * Opens business connections and keeps the open ones by tag.
 */
class ElsSDK private constructor() {
    private val connections: ConcurrentHashMap<String, ElsConnectionImpl> = ConcurrentHashMap()

    /**
     * Opens a connection to config.host, starts it and keeps it under the tag.
     */
    fun createConnection(tag: String, config: ElsConnectionConfig, listener: ConnectionListener?): ElsConnectionImpl {
        val connection = ElsConnectionImpl(tag, UniElsConnection(config.host, config.appKey, config.deviceId), config, listener)
        this.connections[tag] = connection
        connection.start()
        return connection
    }

    fun getConnection(tag: String): ElsConnectionImpl? = this.connections[tag]

    fun removeConnection(tag: String) {
        this.connections.remove(tag)
    }

    companion object {
        private val instance = ElsSDK()

        fun getInstance() = instance
    }
}
