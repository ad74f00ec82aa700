package com.nortafen.app.data

import org.json.JSONObject
import com.nortafen.app.platform.Http
import com.nortafen.app.platform.PickedFile
import com.nortafen.app.platform.md5Base64
import com.nortafen.app.platform.postJson
import com.nortafen.app.platform.putBytes
import java.util.concurrent.CancellationException

/**
 * REAL-NAME CERTIFICATION.
 *
 *   1. upload the 营业执照 image        (imagePresignedUrlV2 + PUT bytes + getImageById)
 *   2. 营业执照 核验 gate              (POST the verify-license endpoint, 企业 only)
 *   3. submit application              (fz_invoke_action_flow_default_by_latest_version / 申请实名认证)
 *   4. read the resulting profile      (ud_xinyonghuxinxi_814112) + link account→profile
 */
object Realname {

    // Action flow 申请实名认证.
    // Its args is a Json scalar → send a real JSON object via a variable, not a string.
    private const val FLOW_ID = "e2fda9a8-c536-4544-8f72-f26c70405b3d"
    /**
     * A template string cannot hold a bare dollar before an identifier, so GraphQL variables are
     * spelled as D + "name" throughout this object.
     */
    private const val D = "$"   // GraphQL variable sigil (keeps Kotlin from treating $ as template)

    // ─── domain ──────────────────────────────────────────────────────────
    /** `ud_xinyonghuxinxi_814112` row. `verified` = 实名认证状态 (missing ⇒ false). */
    data class Status(
        val profileId: Long,
        val verified: Boolean,
        val company: String,       // 公司名称 ud_gongsimingcheng
        val taxNo: String,         // 税号 ud_shuihao
        val applicantType: String, // 申请人类型 企业 / 个人
        val phone: String,         // 手机号（sans +86） ud_shoujihao
    )

    data class Form(
        val company: String = "",
        val creditCode: String = "",
        // 申请人类型: "企业" or "个人". For 个人 a blank 信用代码 falls back to the phone number.
        val applicantType: String = "企业",
        val phone: String = "",    // 手机号 (also the 个人 信用代码 default)
        val address: String = "",  // 公司地址
        val agree: Boolean = false,
    )

    /** 营业执照 OCR of an arbitrary image: the four fields the form can auto-fill. */
    data class LicenseInfo(
        val name: String,
        val code: String,
        val address: String = "",
        val person: String = "",
    )

    /** Outcome of [submit]. */
    sealed interface Result {
        /** Resolved a real-name profile matching the submitted 税号; [linked] tells whether the account→profile link exists. */
        data class Bound(val profileId: Long, val company: String, val taxNo: String, val linked: Boolean = true) : Result
        /** No profile resolved and a profile lookup failed, so the outcome could not be confirmed. */
        data class Unverified(val raw: String) : Result
        /** Flow ran but no profile row could be resolved; carries the flow's raw output. */
        data class NoProfile(val raw: String) : Result
        /** The resolved profile's 税号 differs from the submitted one; no link is made. */
        data class BoundOther(val profileId: Long, val company: String, val taxNo: String, val submittedTaxNo: String) : Result
    }

    /** Thrown when the 营业执照 / 税号 gate rejects the submission with mismatch detail for the UI. */
    class LicenseRejected(message: String, val recognizedName: String = "", val recognizedCode: String = "", val diff: List<String> = emptyList()) : Exception(message)

    // ─── read current binding / certification state ──────────────────────
    /**
     * Current 实名认证 state for the signed-in account, or null when no `ud_xinyonghuxinxi_814112` row
     * can be found for it. Uses the account's default profile
     * (account.ud_xinyonghuxinxi_xinyonghuxinxi_ec26e7) when set, else the row whose
     * ud_account_1285c0 is the account. Throws [AuthException] when not signed in.
     */
    suspend fun loadStatus(): Status? {
        val aid = Session.accountId() ?: throw AuthException("请先登录")
        val defaultProfileId = defaultProfileId(aid)
        // Prefer the account's default profile; otherwise look the profile up by account.
        val sql: String
        val vars: Map<String, Any>
        if (defaultProfileId != null) {
            // The id is a Long, so interpolating it straight into the query text cannot break the
            // query syntax, and no variables are needed.
            sql = "query {\n                p: ud_xinyonghuxinxi_814112(where: { id: { _eq: $defaultProfileId } }, limit: 1) {\n                    id ud_shimingrenzhengzhuangtai_94f5a9 ud_gongsimingcheng_83f069\n                    ud_shuihao_76507e ud_shenqingrenleixing_d35677 ud_shoujihao_b9d0bd\n                }\n            }"
            vars = emptyMap()
        } else {
            vars = mapOf("aid" to aid)
            sql = "query($D" + "aid: bigint!) {\n                p: ud_xinyonghuxinxi_814112(where: { ud_account_1285c0: { id: { _eq: $D" + "aid } } }, limit: 1) {\n                    id ud_shimingrenzhengzhuangtai_94f5a9 ud_gongsimingcheng_83f069\n                    ud_shuihao_76507e ud_shenqingrenleixing_d35677 ud_shoujihao_b9d0bd\n                }\n            }"
        }
        val rows = Gql.call(sql, vars, auth = true).optJSONArray("p")
        /**
         * A missing or empty "p" array means no profile row, which is reported as null rather than
         * thrown.
         */
        val r = rows?.optJSONObject(0) ?: return null
        return Status(
            profileId = Json.long(r, "id"),
            verified = r.optBoolean("ud_shimingrenzhengzhuangtai_94f5a9", false),
            company = Json.str(r, "ud_gongsimingcheng_83f069"),
            taxNo = Json.str(r, "ud_shuihao_76507e"),
            applicantType = Json.str(r, "ud_shenqingrenleixing_d35677"),
            phone = Json.str(r, "ud_shoujihao_b9d0bd").removePrefix("+86"),
        )
    }

    private suspend fun defaultProfileId(aid: Long): Long? {
        return try {
            val acc = Gql.call(
                "query($D" + "aid: bigint!) {\n            me: account(where: { id: { _eq: $D" + "aid } }, limit: 1) {\n                id ud_xinyonghuxinxi_xinyonghuxinxi_ec26e7\n            }\n        }",
                mapOf("aid" to aid), auth = true,
            ).optJSONArray("me")?.optJSONObject(0)
            // An explicit JSON null counts as no default, the same as a missing account row.
            if (acc == null || acc.isNull("ud_xinyonghuxinxi_xinyonghuxinxi_ec26e7")) return null
            // Zero, negative or non-numeric values also mean no default, so loadStatus falls back
            // to the lookup by account.
            acc.optString("ud_xinyonghuxinxi_xinyonghuxinxi_ec26e7").toLongOrNull()?.takeIf { it > 0 }
        } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
    }

    // ─── submit certification ────────────────────────────────────────────
    /**
     * Run the full flow. [onStage] reports progress ("上传营业执照… / 核验… / 提交…"). Throws
     * IllegalStateException (missing fields and other messages), AuthException and
     * [LicenseRejected] (营业执照 / 税号 mismatch).
     */
    suspend fun submit(
        form: Form, license: PickedFile, onStage: (String) -> Unit = {},
    ): Result {
        val aid = Session.accountId() ?: throw AuthException("请先登录")
        val company = form.company.trim()
        val address = form.address.trim()
        val phone = form.phone.trim()
        val applicantType = form.applicantType.trim()
        // 信用代码 ⇒ 个人 时退化到手机号. For 企业 it must be filled in.
        val creditCode = form.creditCode.trim().ifBlank { if (applicantType == "个人") phone else "" }
        check(company.isNotBlank() && creditCode.isNotBlank() && applicantType.isNotBlank() && phone.isNotBlank() && address.isNotBlank()) {
            "请把企业名称、税号、申请人类型、手机号、公司地址填写完整。"
        }
        // The type must match exactly after trimming. This runs before any upload, so a bad type
        // never uploads an image.
        check(applicantType == "企业" || applicantType == "个人") { "请选择申请人类型（企业 / 个人）。" }

        onStage("上传营业执照…")
        // Both types upload the image because the flow needs its id (yyzz); only 企业 also needs a
        // usable URL.
        val image = uploadLicense(license)

        // 营业执照 核验 gate (企业 only).
        if (applicantType == "企业") {
            check(image.url.isNotBlank()) { "取不到营业执照图片地址，请重新选择图片再试，或联系客服 000-0000-0000。" }
            onStage("核验营业执照…")
            // Throws LicenseRejected before the flow runs, so a rejected license never creates a
            // submission.
            checkLicense(image.url, company, creditCode)
        }

        onStage("提交实名认证…")
        val flowArgs = JSONObject()
            .put("account", aid)
            .put("gsmc", company)            // 公司名称
            .put("sfbh", creditCode)         // 税号 (= 信用代码)
            .put("lx", applicantType)        // 申请人类型 企业 / 个人
            .put("phone", phone)             // 手机号
            .put("address", address)         // 详细地址
            .put("yyzz", image.id)           // 营业执照 image id

        val out = invokeFlow(FLOW_ID, flowArgs)
        // Flow output for support, empty when the flow returned nothing.
        val raw = out.toString().let { if (it != "{}") it else "" }.take(200)

        // Prefer the flow's returned profile id, else re-resolve by account.
        var unverified = false
        // A flow id whose row is simply absent leaves found null and falls through to the account
        // lookup; only a thrown lookup sets unverified.
        var found: ProfileBrief? = pickProfileId(out)?.let { pid ->
            try { queryProfile(pid) } catch (e: CancellationException) { throw e } catch (_: Exception) { unverified = true; null }
        }
        if (found == null) {
            val byAccount = try { queryProfilesByAccount(aid) } catch (e: CancellationException) { throw e } catch (_: Exception) { unverified = true; emptyList<JSONObject>() }
            // Prefers the profile whose 税号 equals the submitted one; otherwise it takes the newest
            // of the account's 10 latest profiles, which then yields BoundOther.
            found = (byAccount.firstOrNull { Json.str(it, "ud_shuihao_76507e").trim() == creditCode } ?: byAccount.firstOrNull())
                ?.let { ProfileBrief(Json.long(it, "id"), Json.str(it, "ud_gongsimingcheng_83f069"), Json.str(it, "ud_shuihao_76507e")) }
        }
        return when {
            // Unverified means a lookup failed, so the outcome is unknown; NoProfile means the
            // lookups succeeded but found nothing.
            found == null -> if (unverified) Result.Unverified(raw) else Result.NoProfile(raw)
            found.taxNo.trim() == creditCode -> {
                val domainReady = ensureLinked(aid, found.profileId)
                // The cache is dropped only when the link is confirmed, so Bound with linked=false
                // leaves cached workspace data in place.
                if (domainReady) WorkspaceCache.invalidate()
                Result.Bound(found.profileId, found.company, found.taxNo, domainReady)
            }
            else -> Result.BoundOther(found.profileId, found.company, found.taxNo, creditCode)
        }
    }

    // ─── helpers ─────────────────────────────────────────────────────────
    /** Run an inline action flow, returning the flow's result object (empty when absent). */
    private suspend fun invokeFlow(flowId: String, args: JSONObject): JSONObject {
        val sql = "mutation($D" + "args: Json!) {\n" +
            "            fz_invoke_action_flow_default_by_latest_version(actionFlowId: \"$flowId\", args: $D" + "args)\n        }"
        val data = Gql.call(sql, mapOf("args" to args), auth = true)
        // An absent or non-object result becomes an empty object, so pickProfileId returns null
        // and raw becomes "".
        return data.optJSONObject("fz_invoke_action_flow_default_by_latest_version") ?: JSONObject()
    }

    private suspend fun queryProfilesByAccount(aid: Long): List<JSONObject> {
        val data = Gql.call(
            "query($D" + "aid: bigint!) {\n            profiles: ud_xinyonghuxinxi_814112(\n                where: { ud_account_1285c0: { id: { _eq: $D" + "aid } } },\n                order_by: { id: desc },\n                limit: 10\n            ) {\n                id ud_shuihao_76507e ud_gongsimingcheng_83f069\n            }\n        }",
            mapOf("aid" to aid), auth = true,
        )
        val arr = data.optJSONArray("profiles") ?: return emptyList()
        // Array elements that are not objects are skipped.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    /** Profile id from the flow output: the first field whose trimmed value is a positive integer. */
    private fun pickProfileId(out: JSONObject): Long? {
        val it = out.keys()
        while (it.hasNext()) {
            val s = out.optString(it.next()).trim()
            // Values that do not parse as a whole Long, such as "12.0" or "abc", count as 0 and
            // are skipped. Keys are visited in the object's key order.
            val n = s.toLongOrNull() ?: 0L
            if (n > 0) return n
        }
        return null
    }

    private data class ProfileBrief(val profileId: Long, val company: String, val taxNo: String)

    private suspend fun queryProfile(id: Long): ProfileBrief? {
        val data = Gql.call(
            "query($D" + "id: bigint!) {\n            p: ud_xinyonghuxinxi_814112(where: { id: { _eq: $D" + "id } }, limit: 1) {\n                id ud_gongsimingcheng_83f069 ud_shuihao_76507e\n            }\n        }",
            mapOf("id" to id), auth = true,
        )
        return data.optJSONArray("p")?.optJSONObject(0)?.let {
            ProfileBrief(Json.long(it, "id"), Json.str(it, "ud_gongsimingcheng_83f069"), Json.str(it, "ud_shuihao_76507e"))
        }
    }

    /** Ensure the account→profile row exists in `ud_account002dxinyonghuxinxi_2200f0`; returns `true` only once
     *  the link is proven by a read-back query. */
    internal suspend fun ensureLinked(aid: Long, pid: Long): Boolean {
        // Checking first avoids inserting a second link row when one already exists.
        if (hasLink(aid, pid)) return true
        try {
            Gql.call(
                "mutation($D" + "aid: bigint!, $D" + "pid: bigint!) {\n" +
                "                    insert_ud_account002dxinyonghuxinxi_2200f0_one(\n" +
                "                        object: { account_id: $D" + "aid, ud_xinyonghuxinxi_id_ae74ad: $D" + "pid }\n" +
                "                    ) { id }\n" +
                "                }",
                mapOf("aid" to aid, "pid" to pid), auth = true,
            )
        } catch (e: CancellationException) { throw e } catch (_: Exception) { return false }
        // A successful insert still has to be read back before true is returned; an insert that
        // throws returns false straight away.
        return hasLink(aid, pid)
    }

    /**
     * A failed query counts as no link, so ensureLinked may still try the insert.
     */
    private suspend fun hasLink(aid: Long, pid: Long): Boolean = try {
        val data = Gql.call(
            "query($D" + "aid: bigint!, $D" + "pid: bigint!) {\n" +
                "                rows: ud_account002dxinyonghuxinxi_2200f0(\n" +
                "                    where: { account_id: { _eq: $D" + "aid }, ud_xinyonghuxinxi_id_ae74ad: { _eq: $D" + "pid } },\n" +
                "                    limit: 1\n" +
                "                ) { id }\n" +
                "            }",
            mapOf("aid" to aid, "pid" to pid), auth = true,
        )
        (data.optJSONArray("rows")?.length() ?: 0) > 0
    } catch (e: CancellationException) { throw e } catch (_: Exception) { false }

    /** Image upload: presign → PUT bytes → getImageById when no download URL was returned. */
    private const val MAX_IMAGE_BYTES = 8 * 1024 * 1024

    private data class UploadedImage(val id: Long, val url: String)

    private suspend fun uploadLicense(file: PickedFile): UploadedImage {
        check(file.bytes.isNotEmpty()) { "营业执照图片为空，请重新选择" }
        /**
         * The limit is 8 * 1024 * 1024 = 8,388,608 bytes.
         */
        check(file.bytes.size <= MAX_IMAGE_BYTES) { "图片超过 8MB，请压缩后再试" }
        /**
         * The upload is presigned against this digest, so the PUT must send exactly these bytes.
         */
        val md5 = md5Base64(file.bytes)
        /**
         * The match is case-sensitive: "PNG" or "JPG" in upper case maps to OTHER.
         */
        val fmt = when (file.ext) {
            "png" -> "PNG"; "jpg", "jpeg" -> "JPG"; "gif" -> "GIF"; "webp" -> "WEBP"; "svg" -> "SVG"; "ico" -> "ICO"
            else -> "OTHER"
        }
        val presignSql =
            "query($D" + "md5: String!, $D" + "fmt: MediaFormat!) {\n" +
            "            imagePresignedUrlV2(imgMd5Base64: $D" + "md5, imageSuffix: $D" + "fmt) {\n" +
            "                imageId uploadUrl uploadHeaders downloadUrl\n" +
            "            }\n        }"
        val presign = Gql.call(presignSql, mapOf("md5" to md5, "fmt" to fmt), auth = true)
            .optJSONObject("imagePresignedUrlV2")
            ?: throw IllegalStateException("取图片上传签名失败（未返回 uploadUrl/imageId）")
        val imageId = Json.long(presign, "imageId")
        val uploadUrl = Json.str(presign, "uploadUrl")
        /**
         * An imageId of 0 is treated as missing, the same as a blank upload URL.
         */
        if (imageId == 0L || uploadUrl.isBlank()) {
            throw IllegalStateException("取图片上传签名失败（未返回 uploadUrl/imageId）")
        }

        /**
         * Blank header values are dropped; every other value is sent as the presign returned it.
         */
        val headers = buildMap {
            presign.optJSONObject("uploadHeaders")?.let { h ->
                val it = h.keys(); while (it.hasNext()) { val k = it.next(); h.optString(k).takeIf { v -> v.isNotBlank() }?.let { v -> put(k, v) } }
            }
        }
        /**
         * A blank MIME type is sent as image/jpeg.
         */
        Http.putBytes(uploadUrl, headers, file.bytes, file.mimeType.ifBlank { "image/jpeg" })

        var url = Json.str(presign, "downloadUrl")
        if (url.isBlank()) {
            // A failed lookup leaves the URL blank instead of throwing; each caller checks it
            // before using it.
            url = try {
                val r = Gql.call("query($D" + "id: bigint!) { getImageById(imageId: $D" + "id) { url } }", mapOf("id" to imageId), auth = true)
                Json.str(r.optJSONObject("getImageById"), "url")
            } catch (e: CancellationException) { throw e } catch (_: Exception) { "" }
        }
        return UploadedImage(imageId, url)
    }

    /** POST the 营业执照 to the 核验接口; throws [LicenseRejected] on a name/税号/不一致 mismatch. */
    private suspend fun checkLicense(imageUrl: String, company: String, creditCode: String) {
        val token = Session.token() ?: throw AuthException("请先登录")
        val body = JSONObject().put("imageUrl", imageUrl).put("company", company).put("creditCode", creditCode).toString()
        val headers = mapOf(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
            "Authorization" to "Bearer $token",
        )
        // The read timeout is 40 000 ms.
        val r = Http.postJson(VERIFY_LICENSE_URL, headers, body, readTimeoutMs = 40_000)
        // A body that is not JSON becomes IllegalStateException, not LicenseRejected, so the UI
        // gets no mismatch detail.
        val res = try { JSONObject(r.body) } catch (_: Exception) {
            throw IllegalStateException("营业执照核验服务返回异常，请稍后重试")
        }
        val ok = res.optBoolean("ok", false)
        val matched = res.optBoolean("matched", false)
        val recognized = res.optJSONObject("recognized")
        val recognizedName = Json.str(recognized, "name")
        val recognizedCode = Json.str(recognized, "regNum")
        val diff = buildList {
            val arr = res.optJSONArray("diff")
            // Blank diff entries are skipped.
            if (arr != null) for (i in 0 until arr.length()) arr.optString(i).takeIf { it.isNotBlank() }?.let { add(it) }
        }
        if (!ok || !matched) {
            // When ok is false the server's msg is shown; when ok is true but there is no match, a
            // fixed message is used. Both carry the recognized name, code and diff.
            val msg = if (!ok) Json.str(res, "msg").ifBlank { "营业执照核验未通过" } else "营业执照与填写信息不一致，已拦下提交"
            throw LicenseRejected(message = msg, recognizedName = recognizedName, recognizedCode = recognizedCode, diff = diff)
        }
    }

    // ─── identity auto-fill via 营业执照 OCR ──
    // POST the license (imageUrl + placeholder company/creditCode) to the 核验接口 WITHOUT expecting a
    // match. The response still carries the OCR'd `recognized` block — that's all we need to prefill
    // the form, so `matched` is ignored. Throws when not signed in, when the upload yields no URL,
    // when the response can't be parsed, or when ok=false / nothing was recognized.
    suspend fun recognizeLicense(file: PickedFile): LicenseInfo {
        val image = uploadLicense(file)
        check(image.url.isNotBlank()) { "取不到执照图片地址，请重新选一张，或手动填写下面的信息" }
        val token = Session.token() ?: throw AuthException("请先登录")
        val body = JSONObject()
            .put("imageUrl", image.url)
            .put("company", "待识别")
            .put("creditCode", "待识别") // placeholders — recognition-only, no cross-check desired
            .toString()
        val headers = mapOf(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
            "Authorization" to "Bearer $token",
        )
        val r = Http.postJson(VERIFY_LICENSE_URL, headers, body, readTimeoutMs = 40_000)
        val res = try { JSONObject(r.body) } catch (_: Exception) {
            throw IllegalStateException("执照识别服务返回异常，请手动填写下面的信息")
        }
        val recognized = res.optJSONObject("recognized")
        val name = Json.str(recognized, "name")
        val code = Json.str(recognized, "regNum")
        // Succeeds when ok is true and either the name or the code was recognized; address and
        // person may be blank.
        if (!res.optBoolean("ok", false) || (name.isBlank() && code.isBlank())) {
            val msg = Json.str(res, "msg").ifBlank { "这张图片识别不出营业执照信息，请换一张更清晰的再试" }
            throw IllegalStateException(msg)
        }
        return LicenseInfo(
            name = name,
            code = code,
            address = Json.str(recognized, "address"),
            person = Json.str(recognized, "person"),
        )
    }

    private const val VERIFY_LICENSE_URL = "https://service.example/api/realname/verify-license"
}
