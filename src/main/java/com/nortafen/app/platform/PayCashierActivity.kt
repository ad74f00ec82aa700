/*
 * Hosts the web cashier in its own Activity. The result callback is kept in the companion because
 * an Intent cannot carry a lambda. open first ends any earlier callback, stores the new one and
 * starts the page. A back press, the page's close action or destruction then delivers once, and
 * taking the callback clears the companion slot.
 */
package com.nortafen.app.platform

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import com.nortafen.app.ui.theme.CyTheme

/**
 * 全屏收银台页面。返回或页面销毁时只投递一次 PayResult 给挂起的回调。
 */
class PayCashierActivity : ComponentActivity() {
    /**
     * Guards this instance, while takeCallback clears the shared slot so a stored callback is used
     * at most once.
     */
    private var delivered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "收银台" }
        // A blank URL reports Failed and finishes before any content is set. The delivered flag
        // then makes onDestroy skip its own delivery.
        if (url.isBlank()) {
            deliver(PayResult.Failed("收银台地址为空，请返回订单页重试"))
            return
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = deliver(pendingResult())
        })
        setContent {
            CyTheme(false) {
                WebPageScreen(
                    url,
                    title,
                    { deliver(pendingResult()) },
                )
            }
        }
    }

    override fun onDestroy() {
        // 异常销毁时也给出一次回调；已投递过则不会重复。
        if (!delivered) deliver(pendingResult(), finish = false)
        super.onDestroy()
    }

    /**
     * Leaving the page never reports Success: it reports Pending (as PayWebCenter.close), so the
     * caller checks the order status.
     */
    private fun pendingResult(): PayResult = PayResult.Pending

    private fun deliver(result: PayResult, finish: Boolean = true) {
        if (delivered) return
        delivered = true
        takeCallback()?.let { runCatching { it(result) } }
        // Does not call finish when the Activity is already finishing or destroyed, which is why
        // onDestroy passes finish = false.
        if (finish && !isFinishing && !isDestroyed) finish()
    }

    companion object {
        private const val EXTRA_URL = "extra_url"
        private const val EXTRA_TITLE = "extra_title"
        @Volatile private var pendingCallback: ((PayResult) -> Unit)? = null

        /** 打开收银台；若已有挂起的回调，先以 Cancelled 结束它。返回是否成功启动页面。 */
        fun open(url: String, title: String, onResult: (PayResult) -> Unit): Boolean {
            // An earlier caller still waiting is ended with Cancelled before its slot is replaced.
            takeCallback()?.let { old -> runCatching { old(PayResult.Cancelled) } }
            pendingCallback = onResult
            val ctx = AndroidPlatform.appContext
            val intent = Intent(ctx, PayCashierActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Returns false when startActivity throws, while the new callback stays stored.
            return runCatching {
                ctx.startActivity(intent)
                true
            }.getOrDefault(false)
        }

        private fun takeCallback(): ((PayResult) -> Unit)? {
            // Reads the slot and then clears it, so a second call returns null.
            val callback = pendingCallback
            pendingCallback = null
            return callback
        }
    }
}
