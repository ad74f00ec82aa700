/*
 * Submits an offline bank-transfer payment for an order in two calls. uploadProof requires a
 * non-blank session token and checks the file size. It then asks the GraphQL API for a presigned
 * upload slot keyed by the file's MD5, PUTs the bytes to that URL, and returns the file id and
 * download URL. submitOfflinePay posts that id and URL, with the payer and serial number, to the
 * wallet endpoint. Callers must upload first, because submission rejects a missing proof.
 */
package com.nortafen.app.data

import org.json.JSONObject
import com.nortafen.app.platform.Http
import com.nortafen.app.platform.md5Base64
import com.nortafen.app.platform.putBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 订单支付 API。
 *
 *  - 对公转账：presigned → PUT → submit，
 *    服务端未返回时默认 pay_way="对公转账"，状态="待确认收款"。
 */
object OrderPayApi {

  // ─────────────────────────────────────────────────────────────
  // 凭证文件上传（presigned URL → PUT 直传 → 拿 fileId + downloadUrl）
  // ─────────────────────────────────────────────────────────────
  data class UploadedProof(val fileId: Long, val url: String)

  suspend fun uploadProof(bytes: ByteArray, filename: String, mime: String): UploadedProof =
    withContext(Dispatchers.Default) {
      /**
       * The token is only checked for presence and then discarded; the presigned call below relies
       * on auth = true instead.
       */
      Session.token()
        ?.takeIf { it.isNotBlank() }
        ?: throw AuthException("请先登录")
      if (bytes.isEmpty()) throw IllegalStateException("凭证文件为空")
      /**
       * The limit is 8 × 1024 × 1024 = 8,388,608 bytes, so a file one byte larger is rejected.
       */
      if (bytes.size > 8 * 1024 * 1024) throw IllegalStateException("凭证超过 8MB，请压缩后再传")

      // 0) md5(Base64)：直接复用平台层的 md5Base64
      val md5 = md5Base64(bytes)

      // 1) GraphQL filePresignedUrl mutation 拿 uploadUrl + fileId
      val fmt = when {
        // Branches are tried in order and either the MIME type or the filename can match, so mime
        // "image/webp" with name "a.png" yields PNG.
        mime.contains("png", ignoreCase = true) || filename.endsWith(".png", ignoreCase = true) -> "PNG"
        mime.contains("webp", ignoreCase = true) || filename.endsWith(".webp", ignoreCase = true) -> "WEBP"
        mime.contains("pdf", ignoreCase = true) || filename.endsWith(".pdf", ignoreCase = true) -> "PDF"
        else -> "JPEG"
      }
      /**
       * fmt is spliced into the query text as a bare literal, while only the MD5 travels as a
       * variable.
       */
      val pJson = Gql.call(
        query = """mutation(${'$'}m: String!) {
                filePresignedUrl(md5Base64: ${'$'}m, format: $fmt) {
                    fileId uploadUrl uploadHeaders downloadUrl
                }
            }""",
        variables = mapOf("m" to md5),
        auth = true
      )
      val p = pJson.optJSONObject("filePresignedUrl")
        ?: throw IllegalStateException("凭证预签名失败")
      val fileId = Json.long(p, "fileId")
      val uploadUrl = Json.str(p, "uploadUrl")
      if (fileId == 0L || uploadUrl.isBlank()) throw IllegalStateException("凭证预签名返回不完整")

      // 2) PUT 直传，带上预签名返回的非空请求头
      val headers = buildMap<String, String> {
        // Headers with blank values are skipped, and a missing uploadHeaders object leaves the map
        // empty.
        p.optJSONObject("uploadHeaders")?.let { hs ->
          val keys = hs.keys()
          while (keys.hasNext()) {
            val k = keys.next()
            val v = hs.optString(k)
            if (v.isNotBlank()) put(k, v)
          }
        }
      }
      val ct = mime.ifBlank { "application/octet-stream" }
      Http.putBytes(uploadUrl, headers, bytes, ct)

      UploadedProof(fileId = fileId, url = Json.str(p, "downloadUrl"))
    }

  // ─────────────────────────────────────────────────────────────
  // 对公转账提交
  // ─────────────────────────────────────────────────────────────
  /** 提交结果；服务端缺字段时回落到默认值或本地输入。 */
  data class OfflineSubmitted(
    val status: String,
    val payWay: String,
    val payer: String,
    val tno: String,
    val amount: Double?,
  )

  suspend fun submitOfflinePay(
    orderId: Long,
    payer: String,
    tno: String,
    proofId: Long,
    proofUrl: String,
    note: String = "",
  ): OfflineSubmitted {
    val trimmedPayer = payer.trim()
    val trimmedTno = tno.trim()
    /**
     * Length is checked after trimming, so " A " counts as one character and fails.
     */
    if (trimmedPayer.length < 2) throw ApiException("请填写汇款人姓名（至少 2 个字）")
    if (trimmedTno.length < 4) throw ApiException("请填写银行回单上的流水号（至少 4 位）")
    if (proofId <= 0 || proofUrl.isBlank()) throw ApiException("请先上传汇款凭证截图")

    val body = JSONObject().apply {
      put("order_id", orderId)
      put("payer", trimmedPayer)
      put("tno", trimmedTno)
      put("proof_id", proofId)
      put("proof_url", proofUrl)
      // The note is omitted when blank; otherwise it is trimmed and cut to 200 characters.
      if (note.isNotBlank()) put("note", note.trim().take(200))
    }
    val j = WalletApi.call("POST", "/api/offline-pay/submit", body)
      as JSONObject
    val o = j.optJSONObject("order")
    /**
     * Blank status or pay_way fall back to fixed defaults, while blank payer or tno fall back to
     * the trimmed input.
     */
    return OfflineSubmitted(
      status = Json.str(o, "status").let { it.ifBlank { "待确认收款" } },
      payWay = Json.str(o, "pay_way").let { it.ifBlank { "对公转账" } },
      payer = Json.str(o, "payer").let { it.ifBlank { trimmedPayer } },
      tno = Json.str(o, "tno").let { it.ifBlank { trimmedTno } },
      amount = Json.dblOrNull(o, "amount"),
    )
  }
}
