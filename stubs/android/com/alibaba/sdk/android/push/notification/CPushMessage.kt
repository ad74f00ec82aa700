// Stand-in for Aliyun Mobile Push's pass-through message (the vendor SDK is not served by any
// registry). Written from the app's callers only.
package com.alibaba.sdk.android.push.notification

/** A pass-through (non-notification) push message. */
class CPushMessage(val messageId: String?)
