/*
 * Fetches category names for products in one authenticated POST and returns them as a map from
 * product id to name. Every failure path gives an empty map instead of throwing: no usable ids, no
 * session token, a network exception, a reply without ok, or a malformed body.
 */
package com.nortafen.app.data

import org.json.JSONArray
import org.json.JSONObject
import com.nortafen.app.platform.Http
import com.nortafen.app.platform.HttpResponse
import com.nortafen.app.platform.postJson

/// product_id → 官网类目：调 POST /api/business/category-map（带认证）批量拿真名。
/// 客户端不内置类目数据。
object CategoryApi {
    private const val BASE = "https://www.shop-portal.example"

    suspend fun mapOf(productIds: List<Long>): Map<Long, String> {
        // For example, [3, 0, 3, -1, 7] becomes [3, 7]. Only the first 500 ids left after
        // filtering are sent.
        val ids = productIds.filter { it > 0 }.distinct().take(500)
        if (ids.isEmpty()) return emptyMap()
        val token = Session.token() ?: return emptyMap()
        val resp: HttpResponse = try {
            val arr = JSONArray()
            ids.forEach { arr.put(it) }
            Http.postJson(
                BASE + "/api/business/category-map",
                mapOf("Authorization" to "Bearer $token"),
                JSONObject().put("product_ids", arr).toString(),
                readTimeoutMs = 30_000L,
            )
        } catch (_: Exception) { return emptyMap() }
        return try {
            val root = JSONObject(resp.body)
            if (!root.optBoolean("ok", false)) return emptyMap()
            val map = root.optJSONObject("map") ?: return emptyMap()
            val out = LinkedHashMap<Long, String>()
            val keys = map.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val v = map.optString(k)
                // Non-numeric keys and blank names are skipped. Entries keep the order in which
                // the reply's keys are iterated.
                val id = k.toLongOrNull() ?: continue
                if (v.isNotBlank()) out[id] = v
            }
            out
        } catch (_: Exception) { emptyMap() }
    }
}
