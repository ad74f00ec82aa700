// Stand-in for Aliyun Mobile Push's message receiver (the vendor SDK is not served by any
// registry). Written from the app's callers only. Used when no push intent service is set: a
// delivered message arrives as a broadcast and is handed to the matching callback.
package com.alibaba.sdk.android.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alibaba.sdk.android.push.AliyunMessageIntentService.Companion.ACTION_OPENED
import com.alibaba.sdk.android.push.AliyunMessageIntentService.Companion.ACTION_RECEIVE
import com.alibaba.sdk.android.push.AliyunMessageIntentService.Companion.ACTION_REMOVED
import com.alibaba.sdk.android.push.AliyunMessageIntentService.Companion.EXTRA_MESSAGE_ID
import com.alibaba.sdk.android.push.AliyunMessageIntentService.Companion.EXTRA_SUMMARY
import com.alibaba.sdk.android.push.AliyunMessageIntentService.Companion.EXTRA_TITLE
import com.alibaba.sdk.android.push.AliyunMessageIntentService.Companion.EXTRA_TYPE
import com.alibaba.sdk.android.push.AliyunMessageIntentService.Companion.TYPE_MESSAGE
import com.alibaba.sdk.android.push.AliyunMessageIntentService.Companion.extraMapOf
import com.alibaba.sdk.android.push.notification.CPushMessage

abstract class MessageReceiver : BroadcastReceiver() {

    open fun onMessage(context: Context?, message: CPushMessage?) {}

    open fun onNotification(context: Context?, title: String?, summary: String?, extraMap: MutableMap<String, String>?) {}

    open fun onNotificationOpened(context: Context?, title: String?, summary: String?, extraMap: MutableMap<String, String>?) {}

    open fun onNotificationRemoved(context: Context?, messageId: String?) {}

    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra(EXTRA_TITLE)
        val summary = intent.getStringExtra(EXTRA_SUMMARY)
        when (intent.action) {
            ACTION_OPENED -> onNotificationOpened(context, title, summary, extraMapOf(intent))
            ACTION_REMOVED -> onNotificationRemoved(context, intent.getStringExtra(EXTRA_MESSAGE_ID))
            ACTION_RECEIVE -> if (intent.getStringExtra(EXTRA_TYPE) == TYPE_MESSAGE) {
                onMessage(context, CPushMessage(intent.getStringExtra(EXTRA_MESSAGE_ID)))
            } else {
                onNotification(context, title, summary, extraMapOf(intent))
            }
        }
    }
}
