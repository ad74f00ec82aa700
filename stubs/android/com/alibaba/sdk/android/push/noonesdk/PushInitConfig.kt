// Stand-in for Aliyun Mobile Push's init configuration (the vendor SDK is not served by any
// registry). Written from the app's callers only.
package com.alibaba.sdk.android.push.noonesdk

import android.app.Application

/** Application and keys the push service is initialised with. */
class PushInitConfig private constructor(
    val application: Application,
    val appKey: String,
    val appSecret: String,
) {
    class Builder {
        private var application: Application? = null
        private var appKey: String = ""
        private var appSecret: String = ""

        fun application(application: Application): Builder = apply { this.application = application }
        fun appKey(appKey: String): Builder = apply { this.appKey = appKey }
        fun appSecret(appSecret: String): Builder = apply { this.appSecret = appSecret }

        fun build(): PushInitConfig = PushInitConfig(
            application ?: error("PushInitConfig: application is required"),
            appKey,
            appSecret,
        )
    }
}
