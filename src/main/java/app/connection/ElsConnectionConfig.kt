/*
 * Holds connection settings as an immutable data class and assembles them through a builder whose
 * setters each return that same builder, so calls can be chained before build().
 */
package app.connection

data class ElsConnectionConfig(
    val host: String,
    val appKey: Long,
    val deviceId: String,
    val appVersion: String,
    val appSecret: String,
    val bundleId: String,
) {
    class ConfigBuilder {
        /**
         * Defaults are empty strings and zero; build() treats these as unset for host, appKey and
         * deviceId, while the other three fields pass through even when empty.
         */
        private var host: String = ""
        private var appKey: Long = 0L
        private var deviceId: String = ""
        private var appVersion: String = ""
        private var appSecret: String = ""
        private var bundleId: String = ""

        fun setHost(host: String) = apply { this.host = host }
        fun setAppKey(appKey: Long) = apply { this.appKey = appKey }
        fun setDeviceId(deviceId: String) = apply { this.deviceId = deviceId }
        fun setAppVersion(appVersion: String) = apply { this.appVersion = appVersion }
        fun setAppSecret(appSecret: String) = apply { this.appSecret = appSecret }
        fun setBundleId(bundleId: String) = apply { this.bundleId = bundleId }

        fun build(): ElsConnectionConfig {
            // Checks run in field order, so when several fields are missing only the first one,
            // starting with host, is reported in the IllegalArgumentException.
            require(host.isNotEmpty()) { "host is required" }
            require(appKey != 0L) { "appKey is required" }
            require(deviceId.isNotEmpty()) { "deviceId is required" }
            return ElsConnectionConfig(
                host = host,
                appKey = appKey,
                deviceId = deviceId,
                appVersion = appVersion,
                appSecret = appSecret,
                bundleId = bundleId,
            )
        }
    }

    companion object {
        fun newBuilder() = ConfigBuilder()
    }
}
