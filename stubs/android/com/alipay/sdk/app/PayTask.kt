// Stand-in for Alipay's app-payment SDK (PayTask), which no registry serves. There is no Alipay
// app or payment server here, so every payment answers unpaid: the answer a user cancel gives.
// Written from the app's caller (platform pay()) only.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {

    /**
     * Pays the signed order string; blocks until the payment ends and answers its status map
     * (resultStatus, memo, result).
     */
    fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to "6001", "memo" to "用户中途取消", "result" to "")
}
