package com.nortafen.app.platform

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

/** 支付结果只送达一次；重复回调只写日志。 */
private class OncePayCallback(private val callback: (PayResult) -> Unit) {
    private val done = AtomicBoolean(false)

    fun deliver(result: PayResult) {
        // Only the first result passes this check, even when results arrive concurrently; later
        // ones are only logged.
        if (!done.compareAndSet(false, true)) {
            platformLog("Pay", "忽略重复的支付结果：$result")
            return
        }
        payScope.launch { runCatching { callback(result) } }
    }
}
