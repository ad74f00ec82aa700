/*
 * Exercises the platform code that talks to Android: push registration and delivery, expiry
 * alarms, the payment flow, HTML with downloaded images, and keystore-backed storage. Every test
 * starts from freshPlatform, which rebinds AndroidPlatform to this test's Application.
 * Notification permission is granted so notices can be posted. idleUntil drives the main looper
 * until an asynchronous result lands, and findTextView digs the rendered TextView out of the view
 * tree Compose builds.
 */
package com.nortafen.app.platform

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.text.Spanned
import android.text.style.ImageSpan
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.Modifier
import androidx.test.core.app.ApplicationProvider
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.alibaba.sdk.android.push.noonesdk.StandInCloudPushService
import com.nortafen.app.data.ExpiryReminder
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlatformJobsTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = freshPlatform()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun pushRegistersBindsAndDeliversANotificationWithItsRoute() = runBlocking {
        // PushBridge keeps its service and configured flag across tests, so they are cleared
        // before register.
        resetPushBridge()
        assertTrue(PushBridge.register("app-key", "app-secret"))
        // Waits up to 2000 ms for the device token, which must be 32 lowercase hex digits.
        val token = PushBridge.awaitToken(2_000)!!
        assertEquals("aliyun", token.provider)
        assertTrue(token.token.matches(Regex("[0-9a-f]{32}")))
        val push = PushServiceFactory.getCloudPushService() as StandInCloudPushService
        // Binding an account id sets it on the push service, and unbinding clears it.
        PushBridge.bindAccount("42")
        assertEquals("42", push.account)
        PushBridge.unbindAccount()
        assertNull(push.account)

        // The SDK hands the message to the push service the bridge registered.
        assertTrue(push.deliverNotification("订单已付款", "点击查看", mapOf("route" to "nortafen://order/5")))
        // Robolectric only records a started service, so the test builds NortafenPushIntentService
        // from that intent and runs its start command by hand.
        val started = shadowOf(app).nextStartedService
        assertEquals(NortafenPushIntentService::class.java.name, started.component!!.className)
        Robolectric.buildService(NortafenPushIntentService::class.java, started).create().startCommand(0, 1)

        // Exactly one notice is posted on the push channel. Its tap intent opens MainActivity with
        // the route as data, and the same route waits in consumePendingRoute.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("push", n.channelId)
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals("com.nortafen.app.MainActivity", tap.component!!.className)
        assertEquals("nortafen://order/5", tap.dataString)
        assertEquals("order/5", DeepLinks.parse(PushBridge.consumePendingRoute()))
    }

    @Test
    fun expiryNoticesAreScheduledReplacedAndShown() {
        val am = app.getSystemService(AlarmManager::class.java)
        // Only alarms whose intent carries ACTION_NOTICE are counted.
        fun noticeAlarms() = shadowOf(am).scheduledAlarms.filter {
            shadowOf(it.operation).savedIntent.action == ExpiryAlarms.ACTION_NOTICE
        }
        // commit writes the reminder list synchronously, so buildSchedule reads it straight away.
        app.getSharedPreferences("expiry_reminder", Context.MODE_PRIVATE).edit()
            .putString("items", """[{"n":"甲公司","d":10}]""").commit()
        ExpiryAlarms.replaceScheduled(ExpiryReminder.buildSchedule())
        // Tiers 7, 3, 1 and 0 days before expiry are still ahead.
        assertEquals(4, noticeAlarms().size)

        // With 2 days left, only the 1-day and 0-day tiers are still ahead, and the earlier four
        // are no longer scheduled.
        app.getSharedPreferences("expiry_reminder", Context.MODE_PRIVATE).edit()
            .putString("items", """[{"n":"乙公司","d":2}]""").commit()
        ExpiryAlarms.replaceScheduled(ExpiryReminder.buildSchedule())
        val alarms = noticeAlarms()
        assertEquals(2, alarms.size)
        assertTrue(alarms.all { it.triggerAtTime > System.currentTimeMillis() })

        // Firing the alarm and idling the main looper lets its handler post the notice; the title
        // shows one day left.
        shadowOf(am).fireAlarm(alarms.first())
        shadowOf(Looper.getMainLooper()).idle()
        val nm = app.getSystemService(NotificationManager::class.java)!!
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("expiry", n.channelId)
        assertEquals("乙公司 还有 1 天到期", n.extras.getCharSequence("android.title").toString())
        assertEquals("到期提醒", nm.getNotificationChannel("expiry").name)
    }

    @Test
    fun payMapsTheUnpaidAnswerAndOpensTheCashierWithoutAnOrderString() {
        Robolectric.buildActivity(ComponentActivity::class.java).setup()
        var result: PayResult? = null
        // An order string with a shop page URL: the unpaid answer is reported as Cancelled.
        pay("app_id=1&biz_content=x", "https://www.shop.example/order.html?id=1&pay=1") { result = it }
        idleUntil { result != null }
        assertEquals(PayResult.Cancelled, result)

        var left: PayResult? = null
        // With no order string, pay opens PayCashierActivity on the URL passed as extra_url.
        pay(null, "https://www.pay.example/p/1") { left = it }
        val cashier = shadowOf(app).nextStartedActivity
        assertEquals(PayCashierActivity::class.java.name, cashier.component!!.className)
        assertEquals("https://www.pay.example/p/1", cashier.getStringExtra("extra_url"))
        // Leaving the cashier page (paid there or not) reports Pending, so the caller checks the order.
        Robolectric.buildActivity(PayCashierActivity::class.java, cashier).setup().get().onBackPressedDispatcher.onBackPressed()
        idleUntil { left != null }
        assertEquals(PayResult.Pending, left)
    }

    @Test
    fun htmlKeepsLinksAndShowsDownloadedImages() {
        // A 40 by 20 PNG is served from a local server on a port the system picks, and each
        // request bumps hits.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        var hits = 0
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/a.png") { ex ->
                hits++
                ex.sendResponseHeaders(200, png.size.toLong())
                ex.responseBody.use { it.write(png) }
            }
            start()
        }
        try {
            val src = "http://localhost:${server.address.port}/a.png"
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            activity.setContent {
                // The HTML holds one link and the same image twice.
                HtmlContent("""<p>见 <a href="https://www.service.example/doc">说明</a></p><img src="$src"><img src="$src">""", Modifier)
            }
            fun image(): ImageSpan? = (findTextView(activity.window.decorView)?.text as? Spanned)
                ?.let { t -> t.getSpans(0, t.length, ImageSpan::class.java).firstOrNull() }
            // The downloaded bitmap is scaled to the text width, keeping its 2:1 shape.
            idleUntil { image()?.drawable?.bounds?.let { it.width() == 2 * it.height() && it.width() > 40 } == true }
            val text = findTextView(activity.window.decorView)!!.text as Spanned
            assertEquals(src, image()!!.source)
            assertEquals(image()!!.drawable.bounds.width(), 2 * image()!!.drawable.bounds.height())
            // Two tags with one source are fetched only once.
            assertEquals(1, hits)
            assertEquals("https://www.service.example/doc", text.getSpans(0, text.length, URLSpan::class.java).single().url)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun secureStorageRoundTripsThroughTheKeystore() {
        // The JVM has no AndroidKeyStore provider, so the in-memory one is installed first.
        TestKeyStore.install()
        SecureStorage.put("ssyq_cred", """{"u":"alice","p":"s3cret"}""")
        val stored = app.getSharedPreferences("nortafen_secure", Context.MODE_PRIVATE).getString("ssyq_cred", null)
        assertNotNull(stored)
        // The stored preference value must not contain the plain secret.
        assertTrue(!stored!!.contains("s3cret"))
        assertEquals("""{"u":"alice","p":"s3cret"}""", SecureStorage.get("ssyq_cred"))
        SecureStorage.remove("ssyq_cred")
        assertNull(SecureStorage.get("ssyq_cred"))
    }
}

/** Runs the main looper until [done] holds, for at most 5 s. */
private fun idleUntil(done: () -> Boolean) {
    // Polls every 10 ms and stops after 5 s without failing, so the assertion that follows reports
    // a timeout.
    val deadline = System.currentTimeMillis() + 5_000
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Depth-first search that returns the first TextView in child order, or null.
 */
private fun findTextView(v: View): TextView? = when (v) {
    is TextView -> v
    is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findTextView(v.getChildAt(it)) }
    else -> null
}

/** Robolectric gives each test a new Application but keeps objects' state: point the platform at this one. */
private fun resetPushBridge() {
    // Clears PushBridge's private static service and configured fields by reflection, so the next
    // register starts over.
    PushBridge::class.java.getDeclaredField("service").apply { isAccessible = true }.set(null, null)
    PushBridge::class.java.getDeclaredField("configured").apply { isAccessible = true }.setBoolean(null, false)
}
