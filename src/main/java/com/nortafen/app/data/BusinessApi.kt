/*
 * Wraps the business HTTP endpoints under one base address. ensure, renew and mine each read a
 * bearer token from Session, send it in the Authorization header with a 30-second connect timeout,
 * and turn the JSON reply into a Boolean, a RenewResult or a Detail. Each of them catches
 * exceptions from the request and from JSON parsing, and returns a failed result instead of
 * throwing. needLogin is set when no token is stored or when the server's code field is NO_JWT or
 * NO_LOGIN, so callers can send the user to log in. typeLabel and categoryLabel map server enum
 * strings to Chinese display labels.
 */
package com.nortafen.app.data

import org.json.JSONArray
import org.json.JSONObject
import com.nortafen.app.platform.Http
import com.nortafen.app.platform.get
import com.nortafen.app.platform.postJson

/** 业务接口：建业务、续费、查询我的业务及缴费记录。*/
object BusinessApi {
    /**
     * Every request path is appended to this base.
     */
    private const val BASE = "https://www.service.example"

    /**
     * Result of mine. On any failure business is null and orders is empty.
     */
    data class Detail(
        val ok: Boolean,
        val message: String,
        val business: Business?,
        val orders: List<BizOrder>,
        val needLogin: Boolean = false,
    )

    /**
     * Built from the business object in the mine reply. qualificationId and productId become null
     * when the parsed id is zero or negative.
     */
    data class Business(
        val id: Long,
        val name: String,
        val status: String,
        val amount: Double?,
        val renewAmount: Double?,
        val isAnnualFee: Boolean,
        val dueDate: String?,
        val lastPaidAt: String?,
        val qualificationId: Long?,
        val productId: Long?,
        val bizType: String?,
    )

    /**
     * One entry of the orders array in the mine reply.
     */
    data class BizOrder(
        val id: Long,
        val status: String,
        val amount: Double?,
        val paid: Boolean,
        val note: String?,
        val createdAt: String?,
        val payUrl: String?,
    )

    /**
     * 请求服务端为该资质建立业务记录，入参 qualification_id。返回服务端的 ok 字段，失败时为 false。
     */
    suspend fun ensure(qualificationId: Long): Boolean {
        /**
         * Non-positive ids return false without making a request.
         */
        if (qualificationId <= 0) return false
        /**
         * With no stored token this returns false without a request and sets no login flag.
         */
        val token = Session.token() ?: return false
        return try {
            val body = JSONObject().put("qualification_id", qualificationId).toString()
            val r = Http.postJson("$BASE/api/business/ensure", mapOf("Authorization" to "Bearer $token"), body, connectTimeoutMs = 30000)
            // A body that is not valid JSON throws here, and the catch turns that into false.
            JSONObject(r.body).optBoolean("ok", false)
        } catch (_: Exception) { false }
    }

    /**
     * Result of renew. mallOrderId, payUrl and amount stay null on every early failure.
     */
    data class RenewResult(
        val ok: Boolean,
        val message: String,
        val mallOrderId: Long? = null,
        val payUrl: String? = null,
        val amount: Double? = null,
        val needLogin: Boolean = false,
    )

    /**
     * 续费：按业务 id（优先）或资质 id 发起，返回商城订单号与支付链接。
     */
    suspend fun renewByBusiness(businessId: Long): RenewResult = renew(businessId = businessId)

    /**
     * businessId takes priority: renew(5, 9) sends only business_id 9. Only when businessId is
     * zero or less is qualification_id 5 sent.
     */
    suspend fun renew(qualificationId: Long = 0, businessId: Long = 0): RenewResult {
        if (qualificationId <= 0 && businessId <= 0) return RenewResult(false, "缺少业务参数")
        val token = Session.token() ?: return RenewResult(false, "请先登录", needLogin = true)
        return try {
            val json = JSONObject().apply {
                if (businessId > 0) put("business_id", businessId) else put("qualification_id", qualificationId)
            }
            val r = Http.postJson("$BASE/api/business/renew", mapOf("Authorization" to "Bearer $token"), json.toString(), connectTimeoutMs = 30000)
            val o = JSONObject(r.body)
            // An absent code becomes an empty string, so the needLogin comparison below is simply
            // false.
            val code = Json.strOrNull(o, "code") ?: ""
            // A non-positive mallOrderId is turned into null, so callers can test for null alone.
            RenewResult(
                ok = o.optBoolean("ok", false),
                message = Json.strOrNull(o, "msg") ?: "",
                mallOrderId = Json.long(o, "mallOrderId").takeIf { it > 0 },
                payUrl = Json.strOrNull(o, "payUrl"),
                amount = Json.dblOrNull(o, "amount"),
                needLogin = code == "NO_JWT" || code == "NO_LOGIN",
            )
        } catch (e: Exception) { RenewResult(false, e.message ?: "网络异常") }
    }

    /**
     * Reads the business for one qualification along with its payment orders.
     */
    suspend fun mine(qualificationId: Long): Detail {
        if (qualificationId <= 0) return Detail(false, "缺少资质参数", null, emptyList())
        val token = Session.token()
            ?: return Detail(false, "登录后查看这条业务的缴费记录", null, emptyList(), true)
        // Transport errors are caught separately from parse errors, but both produce the same
        // failed Detail. An exception message is cut to its first 60 characters.
        val r = try {
            Http.get("$BASE/api/business/mine?qualification_id=$qualificationId",
                headers = mapOf("Authorization" to "Bearer $token"),
                connectTimeoutMs = 30000,
            )
        } catch (e: Exception) {
            return Detail(false, e.message?.take(60) ?: "网络异常，请稍后重试", null, emptyList())
        }
        return try {
            val obj = JSONObject(r.body)
            val ok = obj.optBoolean("ok", false)
            if (!ok) {
                val code = Json.strOrNull(obj, "code") ?: ""
                // When the server gives no msg, the HTTP status goes into the text, e.g. a 500
                // reply yields 读取失败（HTTP 500）.
                val msg = Json.strOrNull(obj, "msg") ?: "读取失败（HTTP ${r.code}）"
                return Detail(false, msg, null, emptyList(), needLogin = code == "NO_JWT" || code == "NO_LOGIN")
            }
            val bObj = obj.optJSONObject("business")
            // A reply with ok true but no business object is still a success, with business null.
            val b = bObj?.let {
                Business(
                    id = Json.long(it, "id"),
                    name = Json.strOrNull(it, "name") ?: "",
                    status = Json.strOrNull(it, "status") ?: "",
                    amount = Json.dblOrNull(it, "amount"),
                    renewAmount = Json.dblOrNull(it, "renewAmount"),
                    isAnnualFee = it.optBoolean("isAnnualFee", false),
                    dueDate = Json.strOrNull(it, "dueDate"),
                    lastPaidAt = Json.strOrNull(it, "lastPaidAt"),
                    qualificationId = Json.long(it, "qualificationId").takeIf { v -> v > 0 },
                    productId = Json.long(it, "productId").takeIf { v -> v > 0 },
                    bizType = Json.strOrNull(it, "bizType"),
                )
            }
            val arr: JSONArray? = obj.optJSONArray("orders")
            val list = mutableListOf<BizOrder>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped rather than failing the whole
                    // list.
                    val s = arr.optJSONObject(i) ?: continue
                    list += BizOrder(
                        id = Json.long(s, "id"),
                        status = Json.strOrNull(s, "status") ?: "",
                        amount = Json.dblOrNull(s, "amount"),
                        paid = s.optBoolean("paid", false),
                        note = Json.strOrNull(s, "note"),
                        createdAt = Json.strOrNull(s, "createdAt"),
                        payUrl = Json.strOrNull(s, "payUrl"),
                    )
                }
            }
            // On success the server's msg, or an empty string, is passed through.
            Detail(true, Json.strOrNull(obj, "msg") ?: "", b, list)
        } catch (e: Exception) {
            Detail(false, e.message?.take(60) ?: "网络异常，请稍后重试", null, emptyList())
        }
    }

    /**
     * Null or unknown types map to an empty string, so the caller can hide the label.
     */
    fun typeLabel(t: String?) = when (t) {
        "APPLICATION" -> "申请办理"
        "RENEWAL" -> "续费"
        "ANNUAL_FEE" -> "年费代缴"
        "OTHER" -> "其他"
        else -> ""
    }

    /**
     * Null or unknown categories map to 未分类 rather than an empty label.
     */
    fun categoryLabel(c: String?) = when (c) {
        "PATENT" -> "专利"
        "TRADEMARK" -> "商标"
        "APP" -> "APP"
        "MINIAPP" -> "小程序"
        "CERT" -> "资质证书"
        "COPYRIGHT" -> "软著"
        "WEBSITE" -> "网站"
        "OTHER" -> "其他"
        else -> "未分类"
    }
}
