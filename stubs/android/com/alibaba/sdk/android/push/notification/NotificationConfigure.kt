// Stand-in for Aliyun Mobile Push's notification hook (the vendor SDK is not served by any
// registry). Written from the app's callers only.
package com.alibaba.sdk.android.push.notification

import android.app.Notification
import androidx.core.app.NotificationCompat

/** Lets the app adjust a push notification before it is shown; every step does nothing by default. */
open class NotificationConfigure {
    open fun configBuilder(builder: Notification.Builder, data: PushData?) {}

    open fun configBuilder(builder: NotificationCompat.Builder, data: PushData?) {}

    open fun configNotification(notification: Notification?, data: PushData?) {}
}
