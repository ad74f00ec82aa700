package com.nortafen.app.data

// Formats a yuan amount as ¥x,xxx.xx; null becomes "—".
object Money {
    fun yuan(v: Double?): String {
        if (v == null) return "—"
        val neg = v < 0
        val a = kotlin.math.abs(v)
        // Rounded to whole fen first, so 0.999 carries into the yuan ("¥1") instead of giving 100 fen.
        val cents = Math.rint(a * 100).toLong()
        val yuan = cents / 100
        val fen = cents % 100
        // Groups digits from the right, e.g. 1234567 becomes "1,234,567".
        val intPart = yuan.toString().reversed().chunked(3).joinToString(",").reversed()
        // Whole amounts drop decimals: 12.0 gives "¥12", 12.5 gives "¥12.50".
        val body = if (fen == 0L) intPart else "$intPart.${fen.toString().padStart(2, '0')}"
        return (if (neg) "-" else "") + "¥" + body
    }
}
