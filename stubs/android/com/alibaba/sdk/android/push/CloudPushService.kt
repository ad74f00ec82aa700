// Stand-in for Aliyun Mobile Push's CloudPushService (the vendor SDK is not served by any
// registry). Written from the app's callers only; the working local version is
// noonesdk.StandInCloudPushService.
package com.alibaba.sdk.android.push

import android.content.Context

/** The push service the app registers with, binds accounts on, and reads the device id from. */
interface CloudPushService {
    /** Device id of this installation; blank until [register] has succeeded. */
    val deviceId: String?

    fun setLogLevel(level: Int)

    /** Messages and notifications go to this service instead of a [MessageReceiver]. */
    fun setPushIntentService(service: Class<out AliyunMessageIntentService>)

    fun register(context: Context, callback: CommonCallback)

    fun turnOffPushChannel(callback: CommonCallback)

    fun bindAccount(account: String, callback: CommonCallback)

    fun unbindAccount(callback: CommonCallback)
}
