// Stand-in for Aliyun Mobile Push's service factory (the vendor SDK is not served by any
// registry). Written from the app's callers only.
package com.alibaba.sdk.android.push.noonesdk

import com.alibaba.sdk.android.push.CloudPushService

/** Holds the one push service of the process, created by [init]. */
object PushServiceFactory {
    @Volatile
    private var service: StandInCloudPushService? = null

    /** Once per application; a new Application (a new process) gets its own service. */
    @Synchronized
    fun init(config: PushInitConfig) {
        if (service?.application !== config.application) service = StandInCloudPushService(config)
    }

    fun getCloudPushService(): CloudPushService =
        service ?: error("PushServiceFactory.init(config) has not been called")
}
