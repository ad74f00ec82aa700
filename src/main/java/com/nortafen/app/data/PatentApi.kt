/*
 * Talks to a patent service over HTTP to look up a patent by number, submit a filing, and create a
 * payment order for an asset and year. Each suspend call first checks its input locally and reads
 * a bearer token from Session. Only then does it send the request, so bad input or a missing token
 * never reaches the network. The JSON reply is judged by its "ok" flag, with "msg" used as the
 * server's message. Any exception becomes a failed result carrying at most 60 characters of the
 * exception message.
 */
package com.nortafen.app.data

import org.json.JSONObject
import com.nortafen.app.platform.Http
import com.nortafen.app.platform.get
import com.nortafen.app.platform.postJson
import java.net.URLEncoder

/**
 * 专利查询 / 申报 / 缴费下单 数据层。
 *
 *  GET  /api/patent/lookup?patent_no=  按专利号查专利名/类型/申请日/授权日/专利权人
 *  POST /api/patent/submit             提交申报
 *  POST /api/patent/order              按资产 + 年度序号生成缴费单
 */
object PatentApi {
  /**
   * Prefix shared by all three endpoints.
   */
  private const val BASE = "https://www.service.example"

  /**
   * When ok is false only error is set; when ok is true any field may still be null if the server
   * sent none of its accepted keys.
   */
  data class Lookup(
    val ok: Boolean,
    val name: String? = null,
    val typeLabel: String? = null,
    val applyDate: String? = null,   // yyyy-MM-dd
    val grantDate: String? = null,   // yyyy-MM-dd
    val owner: String? = null,
    val error: String? = null,
  )

  data class Submitted(val ok: Boolean, val message: String, val recordId: Long? = null)

  data class Ordered(
    val ok: Boolean,
    val message: String,
    val orderId: Long? = null,
    /** 商城订单号；服务端未返回有效值时为 null */
    val mallOrderId: Long? = null,
    val payUrl: String? = null,
  )

  /** 依次取第一个非空白的字段值（兼容后台不同的字段命名） */
  private fun pick(o: JSONObject, vararg keys: String): String? {
    /**
     * Keys are tried in the order given, so blank values are skipped: patent_name "" and name "X"
     * yields "X".
     */
    for (key in keys) {
      val v = Json.strOrNull(o, key)
      if (!v.isNullOrBlank()) return v
    }
    return null
  }

  /** 以 yyyy-MM-dd 开头的日期只保留前 10 位，其余返回 null */
  private fun ymd(v: String?): String? =
    if (!v.isNullOrBlank() && Regex("^\\d{4}-\\d{2}-\\d{2}").containsMatchIn(v)) v.take(10) else null

  /** 查专利信息：patentNo → 专利名 + 专利类型 + 申请日 + 授权日 + 专利权人 */
  suspend fun lookup(patentNo: String): Lookup {
    val no = patentNo.trim()
    // A trimmed number shorter than 6 characters fails without any request.
    if (no.length < 6) return Lookup(false, error = "专利号至少 6 位")
    val token = Session.token() ?: return Lookup(false, error = "登录已失效，请重新登录")
    return try {
      // The number is URL-encoded as a query parameter; the read timeout is 30 seconds.
      val r = Http.get(
        "$BASE/api/patent/lookup?patent_no=${URLEncoder.encode(no, "UTF-8")}",
        mapOf("Authorization" to "Bearer $token"),
        readTimeoutMs = 30_000,
      )
      // A body that is not JSON throws here and ends in the catch below.
      val root = JSONObject(r.body)
      // A missing "ok" counts as false.
      if (!root.optBoolean("ok", false)) return Lookup(false, error = Json.strOrNull(root, "msg") ?: "没查到这件专利")
      // Even with ok true, a reply lacking the patent object is treated as not found.
      val p = root.optJSONObject("patent") ?: return Lookup(false, error = "没查到这件专利，请核对专利号")
      Lookup(
        ok = true,
        name = pick(p, "patent_name", "patentName", "name", "title"),
        typeLabel = pick(p, "patent_type", "patentType", "type"),
        applyDate = ymd(pick(p, "apply_date", "applyDate", "appDate", "applicationDate")),
        grantDate = ymd(pick(p, "grant_date", "grantDate", "authorizedDate", "issueDate")),
        owner = pick(p, "patentee", "owner_name", "ownerName", "applicant", "applicantName"),
      )
    } catch (e: Exception) { Lookup(false, error = e.message?.take(60) ?: "查询失败，请稍后重试") }
  }

  /** 提交申报。必填：patentNo/patentName/ownerName/reductionKey/（reductionKey≠none 则 filingNo）。
   *  grantDate/filingNo/note 为空时不上传。 */
  suspend fun submit(
    patentNo: String,
    patentName: String,
    typeLabel: String?,
    applyDate: String?,
    grantDate: String?,
    ownerName: String,
    reductionKey: String,
    filingNo: String?,
    note: String? = null,
  ): Submitted {
    // Inner spaces are removed too, so "ZL 2021 1" becomes "ZL20211" (7 characters) before the
    // length check.
    val no = patentNo.trim().replace(" ", "")
    if (no.length < 6) return Submitted(false, "请先填写专利号")
    if (patentName.trim().length < 2) return Submitted(false, "请填写专利名称")
    if (ownerName.trim().isEmpty()) return Submitted(false, "请填写专利权人（要与专利证书一致）")
    // Any reductionKey other than "none" requires a non-blank filing number.
    if (reductionKey != "none" && filingNo.isNullOrBlank()) return Submitted(false, "选了费减，请填写费减备案号")
    val token = Session.token() ?: return Submitted(false, "登录已失效，请重新登录")
    return try {
      // typeLabel and applyDate are put as given; org.json drops a key whose value is null.
      val body = JSONObject()
        .put("patent_no", no)
        .put("patent_name", patentName.trim())
        .put("patent_type", typeLabel)
        .put("apply_date", applyDate)
        .put("owner_name", ownerName.trim())   // 必填：专利权人
        .put("reduction_status", reductionKey)
      if (!grantDate.isNullOrBlank()) body.put("grant_date", grantDate)
      if (!filingNo.isNullOrBlank()) body.put("reduction_filing_no", filingNo.trim())
      if (!note.isNullOrBlank()) body.put("note", note)
      val r = Http.postJson(
        "$BASE/api/patent/submit", mapOf("Authorization" to "Bearer $token"), body.toString(), 8_000, 30_000,
      )
      val root = JSONObject(r.body)
      // Without a server message, the failure text includes the HTTP status code.
      if (!root.optBoolean("ok", false)) return Submitted(false, Json.strOrNull(root, "msg") ?: "提交失败（HTTP ${r.code}）")
      // recordId stays null when the reply has no record object.
      val rec = root.optJSONObject("record")?.let { Json.long(it, "id") }
      Submitted(true, "已提交，顾问审核后会生成缴费单", rec)
    } catch (e: Exception) { Submitted(false, e.message?.take(60) ?: "网络异常，请稍后重试") }
  }

  /** 按资产 ID 与年度序号（1..20）生成缴费单 */
  suspend fun order(qualificationId: Long, yearNo: Int): Ordered {
    if (qualificationId <= 0L) return Ordered(false, "缺少资产信息，请从「我的知产」里点办理")
    // yearNo must lie in 1..20 inclusive.
    if (yearNo < 1 || yearNo > 20) return Ordered(false, "年度序号不合法")
    val token = Session.token() ?: return Ordered(false, "登录已失效，请重新登录")
    return try {
      val body = JSONObject().put("qualification_id", qualificationId).put("year_no", yearNo)
      val r = Http.postJson(
        "$BASE/api/patent/order", mapOf("Authorization" to "Bearer $token"), body.toString(), 10_000, 60_000,
      )
      val root = JSONObject(r.body)
      if (!root.optBoolean("ok", false)) return Ordered(false, Json.strOrNull(root, "msg") ?: "下单失败（HTTP ${r.code}）")
      // On success the server's message is preferred over the default text.
      val okMsg = Json.strOrNull(root, "msg") ?: "缴费单已生成，请完成支付"
      // orderId is null without an order object, and mallOrderId is kept only when positive, so 0
      // becomes null.
      Ordered(true, okMsg,
        root.optJSONObject("order")?.let { Json.long(it, "id") },
        Json.long(root, "mallOrderId").takeIf { it > 0L },
        Json.strOrNull(root, "payUrl"),
      )
    } catch (e: Exception) { Ordered(false, e.message?.take(60) ?: "网络异常，请稍后重试") }
  }
}
