package com.nortafen.app.platform

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DeepLinksFormatTest {

    @Test
    fun parsesEveryDocumentedFormAndRejectsBadLinks() {
        // Query parameters come out as pid, pwd, name whatever order the link used; + becomes a
        // space and %2B a literal plus. Slashes around the path are dropped, and some hosts map to
        // longer routes.
        val cases = mapOf(
            "nortafen://service/5" to "service/5",
            "nortafen://checkout/12/7" to "checkout/12/7",
            "nortafen://order/88" to "order/88",
            "nortafen://business/3" to "business/3",
            "nortafen://business" to "business",
            "nortafen://demand/4" to "demand/4",
            "nortafen://contract/9" to "contract/9",
            "nortafen://cert/2" to "cert/2",
            "nortafen://project/6" to "project/6",
            "nortafen://workspace/6" to "workspace/6",
            "nortafen://task-create/6" to "task-create/6",
            "nortafen://task-detail/41" to "task-detail/41",
            "nortafen://version-detail/6/v2" to "version-detail/6/v2",
            "nortafen://advisor/10" to "advisor/10",
            "nortafen://join?pid=3&pwd=x&name=y" to "join?pid=3&pwd=x&name=y",
            // Percent escapes are decoded, including one that ends the string.
            "nortafen://join?name=%E5%BC%A0%20%41&pid=3&pwd=a%2Bb" to "join?pid=3&pwd=a+b&name=张 A",
            // Raw non-ASCII text beside an escape keeps its characters.
            "nortafen://join?pid=3&pwd=x&name=商标+布局%21" to "join?pid=3&pwd=x&name=商标 布局!",
            "nortafen:///orders/" to "orders",
            "nortafen://home" to "home",
            "nortafen://ai" to "ai",
            "nortafen://realname" to "realname-verify",
            "nortafen://privacy" to "legal/privacy",
        )
        cases.forEach { (link, route) -> assertEquals(link, route, DeepLinks.parse(link)) }
        // Rejected: null or empty input, a missing host, a route missing its id or its second id,
        // an unknown host and another scheme.
        listOf(null, "", "nortafen://", "nortafen://service", "nortafen://checkout/1", "nortafen://nowhere/1", "https://x.example/a")
            .forEach { assertNull("$it", DeepLinks.parse(it)) }
    }

    @Test
    fun formatsNumbersSizesAndBusinessDates() {
        // Values round to the given places and keep trailing zeros, so 0.126 becomes 0.13.
        assertEquals("1.05", formatFixed(1.05, 2))
        assertEquals("-2.50", formatFixed(-2.5, 2))
        assertEquals("0.13", formatFixed(0.126, 2))
        // Zero bytes give the unknown-size text, 1536 bytes show as whole kilobytes, and megabytes
        // keep one decimal.
        assertEquals("大小未知", formatSizeMb(0))
        assertEquals("1 KB", formatSizeMb(1536))
        assertEquals("12.5 MB", formatSizeMb(12L * 1024 * 1024 + 512 * 1024))
        // Midnight in Asia/Shanghai is 16:00 UTC the day before.
        assertEquals(1704038400000L, isoDateStartMillis("2024-01-01T10:00:00Z"))
        // An impossible month returns null instead of throwing.
        assertNull(isoDateStartMillis("2024-13-01"))
        // Across a leap day the gap is 2, and an earlier second date gives a negative count.
        assertEquals(2L, daysBetweenIso("2024-02-28", "2024-03-01"))
        assertEquals(-1L, daysBetweenIso("2025-01-01", "2024-12-31"))
        assertNull(daysBetweenIso("x", "2024-01-01"))
        // The stamp has length 9 whatever the current time.
        assertEquals(9, stampMmddHhmm().length)
    }
}
