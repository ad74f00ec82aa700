// Stand-in for Aliyun Mobile Push's notification data (the vendor SDK is not served by any
// registry). Written from the app's callers only.
package com.alibaba.sdk.android.push.notification

/** The notification being built, as handed to [NotificationConfigure]. */
class PushData(val extraMap: Map<String, String>?)
