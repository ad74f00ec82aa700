/*
 * Turns a backend JSON array of order-form field definitions into OrderField objects, then checks
 * and formats user input held in a key-to-text map against that list. validate walks fields in
 * list order and returns the first failing rule; buildParams builds the submitted params array;
 * summary joins labels and values for display. All three trim input and skip empty values, so
 * required fields are enforced only by validate.
 */
package com.nortafen.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * 后台「产品下单表单」配置的客户端解析与校验：按 type 逐项校验、构造提交 params、生成订单摘要。
 */
object OrderForm {

    const val TYPE_TEXT = "text"
    const val TYPE_TEXTAREA = "textarea"
    const val TYPE_NUMBER = "number"
    const val TYPE_DOMAIN = "domain"
    const val TYPE_TEL = "tel"
    const val TYPE_DATE = "date"
    const val TYPE_SELECT = "select"
    const val TYPE_APPLICANT = "applicant"

    /**
     * Non-object entries and entries with a blank key or label are dropped; a blank type falls
     * back to text, and max is clamped, e.g. 5000 becomes 2000 and 0 becomes 1.
     */
    fun parse(raw: JSONArray?): List<OrderField> {
        if (raw == null || raw.length() == 0) return emptyList()
        val out = mutableListOf<OrderField>()
        for (i in 0 until raw.length()) {
            val o = raw.optJSONObject(i) ?: continue
            val key = o.optString("key").trim()
            val label = o.optString("label").trim()
            if (key.isBlank() || label.isBlank()) continue
            val opts = mutableListOf<String>()
            val arr = o.optJSONArray("options")
            // Blank option strings are discarded, so an options list of only blanks ends up empty
            // and turns off the option check in validate.
            if (arr != null) for (j in 0 until arr.length()) {
                val s = arr.optString(j).trim()
                if (s.isNotBlank()) opts.add(s)
            }
            out.add(
                OrderField(
                    key = key,
                    label = label,
                    type = o.optString("type").trim().ifBlank { TYPE_TEXT },
                    required = o.optBoolean("required", false),
                    max = o.optInt("max", 100).coerceIn(1, 2000),
                    hint = o.optString("hint").trim(),
                    options = opts,
                    regex = o.optString("regex").trim(),
                )
            )
        }
        return out
    }

    /**
     * 按字段 type 逐项校验用户输入。返回首条错误文案；空串 = 全部通过。
     * values 以字段 key 索引；数字字段也以 String 传入。
     */
    fun validate(fields: List<OrderField>, values: Map<String, String>): String {
        for (f in fields) {
            val v = values[f.key].orEmpty().trim()
            if (v.isEmpty()) {
                if (f.required) return "请填写${f.label}"
                continue
            }
            if (f.isSelect && f.options.isNotEmpty() && f.options.none { it == v })
                return "${f.label}不在可选范围内"
            when (f.type) {
                TYPE_DOMAIN -> {
                    // 域名：允许普通域名与通配（*.example.com），接受用户粘贴完整网址并自动剥离协议与末尾斜杠；
                    // 去掉通配前缀后仅由数字和点组成的视为 IP 地址
                    val dv = v.removePrefix("http://").removePrefix("https://").trimEnd('/')
                    if (!DOMAIN.matches(dv)) return "${f.label}格式不对，应形如 example.com 或 *.example.com"
                    if (dv.removePrefix("*.").all { it.isDigit() || it == '.' }) return "${f.label}不能填 IP 地址"
                }
                TYPE_NUMBER -> if (!DIGITS.matches(v)) return "${f.label}只能填数字"
                TYPE_TEL -> if (!TEL.matches(v)) return "${f.label}格式不对"
                TYPE_DATE -> if (!DATE.matches(v)) return "${f.label}格式应为 2026-01-31"
            }
            // Length is measured on the trimmed input rather than the stripped domain, so a pasted
            // protocol counts toward max.
            if (v.length > f.max) return "${f.label}最多 ${f.max} 个字"
            if (f.regex.isNotBlank()) {
                val ok = runCatching { Regex(f.regex).matches(v) }.getOrDefault(true)  // 正则非法则放行
                if (!ok) return "${f.label}格式不对"
            }
        }
        return ""
    }

    /** 构造提交的 params 数组 [{key,label,value}]，仅含有值的字段。 */
    fun buildParams(fields: List<OrderField>, values: Map<String, String>): JSONArray {
        val arr = JSONArray()
        for (f in fields) {
            // Domain values get the same protocol and slash stripping as in validate, so the
            // submitted text is the text that was checked.
            val v = values[f.key].orEmpty().trim().let { if (f.type == TYPE_DOMAIN) it.removePrefix("http://").removePrefix("https://").trimEnd('/') else it }
            if (v.isEmpty()) continue
            arr.put(JSONObject().put("key", f.key).put("label", f.label).put("value", v))
        }
        return arr
    }

    /** 生成订单摘要，形如 标签：值；标签：值，仅含有值的字段 */
    fun summary(fields: List<OrderField>, values: Map<String, String>): String =
        fields.mapNotNull { f ->
            val v = values[f.key].orEmpty().trim()
            // Unlike buildParams, domain values appear here as typed, only trimmed.
            if (v.isEmpty()) null else "${f.label}：$v"
        }.joinToString("；")

    private val DOMAIN = Regex("^(\\*\\.)?([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,24}$", RegexOption.IGNORE_CASE)
    /**
     * Accepts 7 to 20 characters of digits, plus, hyphen or space, e.g. +86 10-1234 5678.
     */
    private val TEL = Regex("^[0-9+\\- ]{7,20}$")
    /**
     * Checks shape only: 2026-1-5 passes, and so does 2026-13-40.
     */
    private val DATE = Regex("^\\d{4}-\\d{1,2}-\\d{1,2}$")
    /**
     * Accepts 12 or 3.5, but not -1, .5 or 1,000.
     */
    private val DIGITS = Regex("^\\d+(\\.\\d+)?$")
}
