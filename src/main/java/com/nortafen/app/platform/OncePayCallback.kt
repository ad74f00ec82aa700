/*
 * Starts an Alipay payment and sends its outcome through a one-shot wrapper, so the caller hears
 * back once. A blank order string opens the web cashier page instead. Otherwise PayTask runs on
 * the IO dispatcher and its resultStatus map becomes a PayResult, which is then delivered on the
 * main-thread scope.
 */
package com.nortafen.app.platform

import com.alipay.sdk.app.PayTask
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 支付结果在主线程送达调用方。 */
private val payScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

/**
 * 支付宝 App 支付：有支付串时经 PayTask 唤起支付宝，按 resultStatus 给出 [PayResult]；
 * 没有支付串时在网页收银台（[PayCashierActivity]）打开 [returnUrl]。结果只送达一次。
 */
fun pay(orderStr: String?, returnUrl: String, onResult: (PayResult) -> Unit) {
    val once = OncePayCallback(onResult)
    if (orderStr.isNullOrBlank()) {
        // open returns false only when startActivity throws. The cashier page's own result also
        // goes through once, so any result arriving after a failure here is dropped.
        if (!PayCashierActivity.open(returnUrl, "收银台") { once.deliver(it) }) {
            once.deliver(PayResult.Failed("无法打开收银台，请稍后重试"))
        }
        return
    }
    val activity = AndroidPlatform.currentActivity
        ?: return once.deliver(PayResult.Failed("无法唤起支付宝，请回到应用后重试"))
    payScope.launch {
        val r = withContext(Dispatchers.IO) {
            // An exception from payV2 becomes null, which alipayResult maps to the generic failure
            // message.
            runCatching { PayTask(activity).payV2(orderStr, true) }.getOrNull()
        }
        once.deliver(alipayResult(r))
    }
}

/** 支付宝 resultStatus：9000 成功，6001 用户取消，8000/6004 结果待确认，其余失败。 */
private fun alipayResult(r: Map<String, String>?): PayResult = when (r?.get("resultStatus")) {
    "9000" -> PayResult.Success
    "6001" -> PayResult.Cancelled
    "8000", "6004" -> PayResult.Pending
    else -> PayResult.Failed(r?.get("memo")?.takeIf { it.isNotBlank() } ?: "支付失败，请稍后重试")
}

/** 支付结果只送达一次；重复回调只写日志。 */
private class OncePayCallback(private val callback: (PayResult) -> Unit) {
    private val done = AtomicBoolean(false)

    fun deliver(result: PayResult) {
        // compareAndSet makes the check and the set one atomic step, so deliveries racing from
        // different threads still produce a single callback.
        if (!done.compareAndSet(false, true)) {
            platformLog("Pay", "忽略重复的支付结果：$result")
            return
        }
        // Posting to payScope moves the callback onto Main from any calling thread, and
        // runCatching swallows exceptions the callback throws.
        payScope.launch { runCatching { callback(result) } }
    }
}
