/*
 * Handles applicant records in one table through authenticated GraphQL calls: it lists, creates,
 * updates and deletes rows, and uploads their attached images and power-of-attorney file through
 * presigned URLs. list, save and delete first require Session.accountId() and throw AuthException
 * when it is null. save is the main path. It checks the form, uploads only the newly picked files
 * and keeps their ids, writes the row by insert or update, then reads it back through getById to
 * confirm the write. toApplicant turns each returned row, including its nested { id url } objects,
 * into a TmApplicant.
 */
package com.nortafen.app.data

import org.json.JSONObject
import com.nortafen.app.platform.Http
import com.nortafen.app.platform.PickedFile
import com.nortafen.app.platform.md5Base64
import com.nortafen.app.platform.putBytes
import java.util.concurrent.CancellationException

/**
 * 申请人管理档案（ud_shenqingrenguanli_c91f18）的查询、保存、删除与附件上传。
 */
object TrademarkApplicants {
    /**
     * A raw string cannot escape a dollar sign, so "${D}aid" produces the GraphQL variable $aid
     * rather than a Kotlin template.
     */
    private const val D = "$"
    private const val TABLE = "ud_shenqingrenguanli_c91f18"
    /**
     * Both limits are checked before any network call; 8 * 1024 * 1024 is 8,388,608 bytes, and the
     * file limit is 10,485,760.
     */
    private const val MAX_IMAGE_BYTES = 8 * 1024 * 1024   // 营业执照/授权书图片（imagePresignedUrlV2）
    private const val MAX_FILE_BYTES = 10 * 1024 * 1024   // 委托书（可 PDF，filePresignedUrl）

    // 统一社会信用代码：18 位数字/大写字母
    private val CODE_RE = Regex("^[0-9A-Z]{18}$")

    /**
     * list and getById share this selection set, so toApplicant always receives the same row
     * shape, with each attachment as a nested object holding id and url.
     */
    private const val FIELDS = """
        id
        ud_qiyemingcheng_f7e9f9 ud_tongyishehuixinyongdaima_c054e2 ud_yingyezhizhaodizhi_c9d42f
        ud_shoujianrenxingming_5ea868 ud_shoujianrendianhua_1745d2 ud_shoujianrenyouxiang_206bfe
        ud_shoujianrendizhi_d3e461 ud_shoujianrenyoubian_a6a1f7 ud_weituoshuwenjiandizhi_08c141
        ud_yingyezhizhao_fd2b30 { id url }
        ud_shouquanshu_b38050 { id url }
        ud_weituoshuwenjian_46c95c { id url }
    """

    /**
     * Returns at most 100 rows for the signed-in account, newest id first. A missing rows array
     * yields an empty list, and mapNotNull drops entries that are not objects.
     */
    suspend fun list(): List<TmApplicant> {
        val aid = Session.accountId() ?: throw AuthException("请先登录")
        val q = """query(${D}aid: bigint!) {
            rows: $TABLE(where: { account_id: { _eq: ${D}aid } }, order_by: { id: desc }, limit: 100) {
                $FIELDS
            }
        }"""
        val arr = Gql.call(q, mapOf("aid" to aid), auth = true)
            .optJSONArray("rows") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.toApplicant() }
    }

    /**
     * Filters by id alone and returns null when no row comes back; save uses it to read a record
     * back after writing it.
     */
    private suspend fun getById(id: Long): TmApplicant? {
        val q = """query(${D}id: bigint!) {
            row: $TABLE(where: { id: { _eq: ${D}id } }, limit: 1) { $FIELDS }
        }"""
        val arr = Gql.call(q, mapOf("id" to id), auth = true).optJSONArray("row")
        return arr?.optJSONObject(0)?.toApplicant()
    }

    /**
     * Each attachment's id and url come from its sub-object; when that object is absent,
     * optJSONObject passes null to the Json helpers.
     */
    private fun JSONObject.toApplicant() = TmApplicant(
        id = Json.long(this, "id"),
        company = Json.str(this, "ud_qiyemingcheng_f7e9f9"),
        creditCode = Json.str(this, "ud_tongyishehuixinyongdaima_c054e2"),
        licenseAddress = Json.str(this, "ud_yingyezhizhaodizhi_c9d42f"),
        receiverName = Json.str(this, "ud_shoujianrenxingming_5ea868"),
        receiverPhone = Json.str(this, "ud_shoujianrendianhua_1745d2"),
        receiverEmail = Json.str(this, "ud_shoujianrenyouxiang_206bfe"),
        receiverAddress = Json.str(this, "ud_shoujianrendizhi_d3e461"),
        receiverZip = Json.str(this, "ud_shoujianrenyoubian_a6a1f7"),
        licenseImageId = nestedId("ud_yingyezhizhao_fd2b30"),
        licenseUrl = nestedUrl("ud_yingyezhizhao_fd2b30"),
        authImageId = nestedId("ud_shouquanshu_b38050"),
        authUrl = nestedUrl("ud_shouquanshu_b38050"),
        poaFileId = nestedId("ud_weituoshuwenjian_46c95c"),
        poaUrl = nestedUrl("ud_weituoshuwenjian_46c95c"),
        poaAddress = Json.str(this, "ud_weituoshuwenjiandizhi_08c141"),
    )

    private fun JSONObject.nestedId(field: String): Long =
        Json.long(optJSONObject(field), "id")

    private fun JSONObject.nestedUrl(field: String): String =
        Json.str(optJSONObject(field), "url")

    /**
     * 新增/更新一份申请人档案。[existing]=null 新增、非空编辑。图片/委托书：传了新 [PickedFile] 就
     * 上传换新档；不传则沿用 [form] 中的文件 id。返回带 id 的最新档案。
     *
     * 规则：申请人名称 company 必填（不得空白）；统一社会信用代码须匹配 ^[0-9A-Z]{18}$；
     * 营业执照图为必须项。
     */
    suspend fun save(
        existing: TmApplicant?,
        form: TmApplicantForm,
        license: PickedFile? = null,
        auth: PickedFile? = null,
        poa: PickedFile? = null,
        onStage: (String) -> Unit = {},
    ): TmApplicant {
        // The order matters: validate, then upload, then write, then read back. A form that fails
        // validation therefore never triggers an upload.
        val accountId = Session.accountId() ?: throw AuthException("请先登录")
        val name = form.company.trim()
        // The code is uppercased before matching, so lowercase letters are accepted and stored in
        // uppercase. For example, 18 characters such as "91abc…" entered in lowercase pass
        // CODE_RE.
        val code = form.creditCode.trim().uppercase()
        require(name.isNotBlank()) { "请填写申请人名称（与营业执照完全一致）" }
        require(CODE_RE.matches(code)) { "统一社会信用代码应为 18 位数字/大写字母（个人填身份证号）" }

        // 文件：传了新文件就上传换新；否则沿用已存的图片位字段 id（编辑时用户没换图 → 不覆盖）。
        var licenseId = form.licenseImageId
        var licenseUrl = form.licenseUrl
        // A new upload replaces both the id and the preview url. Without one, the values carried
        // in form are kept.
        if (license != null) {
            onStage("上传营业执照…"); val u = uploadImage(license, "营业执照"); licenseId = u.id; licenseUrl = u.url
        }
        // 营业执照图为必需项，新增/编辑都强制要求
        // （以有效图片位 id 判定；编辑沿用旧图 id > 0 也算齐）。
        require(licenseId > 0) { "请上传营业执照（商标局申报必需）" }
        // The authorization and power-of-attorney uploads are optional and run only after the
        // license check above has passed. A missing license therefore stops save before either of
        // them is uploaded.
        var authId = form.authImageId
        var authUrl = form.authUrl
        if (auth != null) {
            onStage("上传授权书…"); val u = uploadImage(auth, "授权书"); authId = u.id; authUrl = u.url
        }
        var poaId = form.poaFileId
        var poaFileUrl = form.poaUrl
        if (poa != null) {
            onStage("上传委托书…"); val u = uploadFile(poa, "委托书"); poaId = u.id; poaFileUrl = u.url
        }

        // The same object is sent as the insert input for a new record and as the _set payload for
        // an edit. Text fields are trimmed, while name and code are the values already normalized
        // above.
        val obj = JSONObject().apply {
            put("ud_qiyemingcheng_f7e9f9", name)
            put("ud_tongyishehuixinyongdaima_c054e2", code)
            put("ud_yingyezhizhaodizhi_c9d42f", form.licenseAddress.trim())
            put("ud_shoujianrenxingming_5ea868", form.receiverName.trim())
            put("ud_shoujianrendianhua_1745d2", form.receiverPhone.trim())
            put("ud_shoujianrenyouxiang_206bfe", form.receiverEmail.trim())
            put("ud_shoujianrendizhi_d3e461", form.receiverAddress.trim())
            put("ud_shoujianrenyoubian_a6a1f7", form.receiverZip.trim())
            put("ud_weituoshuwenjiandizhi_08c141", form.poaAddress.trim())
            // 图片/文件 → _id，无有效 id 时写 null
            put("ud_yingyezhizhao_fd2b30_id", if (licenseId > 0) licenseId else null)
            put("ud_shouquanshu_b38050_id", if (authId > 0) authId else null)
            put("ud_weituoshuwenjian_46c95c_id", if (poaId > 0) poaId else null)
            // 仅新增时写入 account_id
            if (existing == null) put("account_id", accountId)
        }
        onStage("保存档案…")
        // Both branches yield the id returned by the mutation, and that id is what getById then
        // looks up.
        val id = if (existing != null) update(existing.id, obj) else insert(obj)
        // A write that succeeded but cannot be read back becomes an IllegalStateException rather
        // than returning stale data.
        val saved = getById(id) ?: throw IllegalStateException(
            "保存未生效，请稍后重试或联系客服 000-00000000")
        // 回读校验，防"弹窗成功但下次进来查不到 / 与填写不一致"。
        if (saved.company != name) throw IllegalStateException(
            "保存结果与填写不一致（可能没有写权限），请联系客服 000-00000000")
        return saved
    }

    /**
     * A non-positive id from insert_…_one is treated as a failed insert.
     */
    private suspend fun insert(obj: JSONObject): Long {
        val q = """mutation(${D}obj: ${TABLE}_insert_input!) {
            insert_${TABLE}_one(object: ${D}obj) { id }
        }"""
        val v = Gql.call(q, mapOf("obj" to obj), auth = true)
        val id = Json.long(v.optJSONObject("insert_${TABLE}_one"), "id")
        if (id <= 0) throw IllegalStateException("新增失败，请稍后重试")
        return id
    }

    /**
     * Updates by primary key; a non-positive returned id is raised as an error, since it means no
     * row was changed.
     */
    private suspend fun update(id: Long, obj: JSONObject): Long {
        val q = """mutation(${D}id: bigint!, ${D}set: ${TABLE}_set_input!) {
            update_${TABLE}_by_pk(pk_columns: { id: ${D}id }, _set: ${D}set) { id }
        }"""
        val v = Gql.call(q, mapOf("id" to id, "set" to obj), auth = true)
        val resId = Json.long(v.optJSONObject("update_${TABLE}_by_pk"), "id")
        if (resId <= 0) throw IllegalStateException("保存失败（该档案可能已不存在，或没有修改权限）")
        return resId
    }

    /**
     * The sign-in check only gates the call. The return value is true only when the mutation
     * echoes a positive id, and a row that is not found gives false rather than an exception.
     */
    suspend fun delete(id: Long): Boolean {
        Session.accountId() ?: throw AuthException("请先登录")
        val q = """mutation(${D}id: bigint!) {
            delete_${TABLE}_by_pk(id: ${D}id) { id }
        }"""
        val v = Gql.call(q, mapOf("id" to id), auth = true)
        return Json.long(v.optJSONObject("delete_${TABLE}_by_pk"), "id") > 0
    }

    /** 申请人图片（imagePresignedUrlV2）上传：presign→PUT→返 imageId + 预览 url。 */
    suspend fun uploadImage(file: PickedFile, label: String = "图片"): Uploaded {
        require(file.bytes.isNotEmpty()) { "$label 为空，请重新选择" }
        require(file.bytes.size <= MAX_IMAGE_BYTES) { "$label 超过 8MB，请压缩后再传" }
        // A blank MIME type falls back to image/jpeg for the PUT.
        val mime = file.mimeType.ifBlank { "image/jpeg" }
        // Matching is exact and case-sensitive. For example, "jpeg" maps to "JPG", while "PNG" or
        // "heic" map to "OTHER".
        val fmt = when (file.ext) {
            "png" -> "PNG"; "webp" -> "WEBP"; "gif" -> "GIF"; "jpg", "jpeg" -> "JPG"; else -> "OTHER"
        }
        // The presign request carries the Base64 MD5 of the bytes and the format. The response
        // supplies the image id, the upload target and headers, and the preview URL.
        val p = Gql.call(
            """query(${D}md5: String!, ${D}fmt: MediaFormat!) {
            imagePresignedUrlV2(imgMd5Base64: ${D}md5, imageSuffix: ${D}fmt) {
                imageId uploadUrl uploadHeaders downloadUrl
            }
        }""",
            mapOf("md5" to md5Base64(file.bytes), "fmt" to fmt),
            auth = true,
        ).optJSONObject("imagePresignedUrlV2") ?: throw IllegalStateException("取$label 上传签名失败")
        val imageId = Json.long(p, "imageId")
        val uploadUrl = Json.str(p, "uploadUrl")
        // Both the id and the upload URL are needed before the bytes are sent; if either is
        // missing, the call fails with the same signing error.
        if (imageId <= 0 || uploadUrl.isBlank()) throw IllegalStateException("取$label 上传签名失败")
        // The bytes are PUT to the presigned URL with the server-given headers. The image id and
        // downloadUrl are returned only after that PUT.
        Http.putBytes(uploadUrl, headerMapOf(p.optJSONObject("uploadHeaders")), file.bytes, mime)
        return Uploaded(id = imageId, url = Json.str(p, "downloadUrl"))
    }

    /** 委托书文件（filePresignedUrl，可 PDF）上传：presign→PUT→返 fileId + 预览 url。 */
    suspend fun uploadFile(file: PickedFile, label: String = "文件"): Uploaded {
        require(file.bytes.isNotEmpty()) { "$label 为空，请重新选择" }
        require(file.bytes.size <= MAX_FILE_BYTES) { "$label 超过 10MB，请压缩后再传" }
        val mime = file.mimeType
        // A file counts as a PDF by either its extension or its MIME type. For example, ext "bin"
        // with MIME "application/pdf" yields "PDF".
        val isPdf = file.ext == "pdf" || mime.contains("pdf", ignoreCase = true)
        // fmt is written straight into the query text as an enum literal, not passed as a
        // variable. Any extension other than pdf, png or webp, such as "gif", is sent as "JPEG".
        val fmt = when {
            isPdf -> "PDF"; file.ext == "png" -> "PNG"; file.ext == "webp" -> "WEBP"; else -> "JPEG"
        }
        val q = """mutation(${D}md5: String!) {
            filePresignedUrl(md5Base64: ${D}md5, format: $fmt) {
                fileId uploadUrl uploadHeaders downloadUrl
            }
        }"""
        val p = Gql.call(q, mapOf("md5" to md5Base64(file.bytes)), auth = true)
            .optJSONObject("filePresignedUrl") ?: throw IllegalStateException("取$label 上传签名失败")
        val fileId = Json.long(p, "fileId")
        val uploadUrl = Json.str(p, "uploadUrl")
        if (fileId <= 0 || uploadUrl.isBlank()) throw IllegalStateException("取$label 上传签名失败")
        Http.putBytes(uploadUrl, headerMapOf(p.optJSONObject("uploadHeaders")),
            file.bytes, mime.ifBlank { if (isPdf) "application/pdf" else "application/octet-stream" })
        return Uploaded(id = fileId, url = Json.str(p, "downloadUrl"))
    }

    /**
     * Copies the presign headers into a map, skipping blank values. LinkedHashMap keeps the key
     * order, and a null object gives an empty map.
     */
    private fun headerMapOf(h: JSONObject?): Map<String, String> {
        if (h == null) return emptyMap()
        val out = LinkedHashMap<String, String>()
        val it = h.keys()
        while (it.hasNext()) {
            val k = it.next(); val v = h.optString(k)
            if (v.isNotBlank()) out[k] = v
        }
        return out
    }

    /**
     * Holds an imageId from uploadImage or a fileId from uploadFile, plus the downloadUrl for
     * previews.
     */
    data class Uploaded(val id: Long, val url: String)   // 通用上传结果（图片:imageId / 文件:fileId + 预览 url）

    /** 把实名认证信息预填成一份新档案表单；读取失败或无实名信息时返回 null。 */
    suspend fun prefillFromRealname(): TmApplicantForm? {
        /**
         * CancellationException is rethrown so that coroutine cancellation still propagates; any
         * other failure becomes null.
         */
        val s = try {
            Realname.loadStatus()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return null
        /**
         * taxNo fills creditCode, so it must still match CODE_RE when the form is later passed to
         * save.
         */
        return TmApplicantForm(
            company = s.company,
            creditCode = s.taxNo,
            licenseAddress = "",
            receiverName = "", receiverPhone = s.phone, receiverAddress = "",
        )
    }
}
