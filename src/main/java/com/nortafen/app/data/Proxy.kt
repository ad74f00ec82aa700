/*
 * Sends questions to a remote AI proxy as authenticated JSON POST requests and returns the reply
 * text, or null on any failure. recommend and faq delegate to ask, which builds the message list
 * via messagesOf and adds agent, profile, context and product summaries. docs builds its own body
 * with attachments instead of history. expandDemand sends a generated prompt through ask and
 * strips contact details from the reply. Both request paths need a session token first, report a
 * 401/403 to SessionGuard, and turn every exception except cancellation into null.
 */
package com.nortafen.app.data

import org.json.JSONArray
import org.json.JSONObject
import com.nortafen.app.platform.Http
import com.nortafen.app.platform.postJson
import kotlin.coroutines.cancellation.CancellationException

/**
 * 调 CloudBase HTTP 云函数 `ai-proxy`。
 *
 * - 只发送最小上下文：mode + 最近 6 条消息 + 推荐用的候选商品摘要（id/名称/价格）
 * - 用 POST 发送 JSON，带连接与总超时
 */
internal object Proxy {
    /**
     * Appended only to the current question in recommend and faq modes, and its length counts
     * against the history budget in messagesOf.
     */
    private const val STYLE_HINT = "\n\n（请用 150–250 字回答：先给结论，再分点讲清办理步骤与注意点，必要时解释原因；涉及资质能否通过、具体报价与周期时，说明以顾问核实为准。）"
    private const val URL = "https://ai-proxy-env.example/ai-proxy"

    suspend fun recommend(
        userText: String,
        products: List<Product>,
        history: List<ChatTurn> = emptyList(),
        thinking: Boolean = false,
        agent: AiAgent = AiTeam.planner,
        profileId: Long = 0L,
        context: String? = null,
    ): String? = ask("recommend", userText, products, history, thinking, agent, profileId, context)

    suspend fun faq(
        userText: String,
        history: List<ChatTurn> = emptyList(),
        thinking: Boolean = false,
        agent: AiAgent = AiTeam.planner,
        profileId: Long = 0L,
        context: String? = null,
    ): String? = ask("faq", userText, emptyList(), history, thinking, agent, profileId, context)

    /** 文档问答：把最多 5 个附件的名称/类型/URL 一起发过去 */
    suspend fun docs(
        question: String,
        attachments: List<AiAttachment>,
        thinking: Boolean,
        agent: AiAgent,
        profileId: Long,
        context: String?,
    ): String? {
        // Without a token nothing is sent and the caller simply gets null.
        val token = Session.token() ?: return null
        return try {
            val atts = JSONArray()
            for (a in attachments.take(5)) atts.put(JSONObject().put("name", a.name).put("mime", a.mime).put("url", a.url))
            val body = JSONObject()
                .put("mode", "doc")
                .put("thinking", thinking)
                .put("agent", agentJson(agent))
                .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", question)))
                .put("attachments", atts)
            if (profileId > 0) body.put("profileId", profileId)
            if (!context.isNullOrBlank()) body.put("context", context)
            val headers = mapOf("Content-Type" to "application/json; charset=utf-8", "Authorization" to "Bearer $token")
            // Connect timeout 5s and total 180s, much longer than ask's 45s.
            val resp = Http.postJson(URL, headers, body.toString(), 5_000L, 180_000L)
            // A rejected token is reported to SessionGuard. Other non-success codes return null
            // without touching the session.
            if (resp.code == 401 || resp.code == 403) {
                SessionGuard.onTokenRejected()
                return null
            }
            if (!resp.isSuccessful) return null
            val j = JSONObject(resp.body)
            // A reply counts only when "ok" is true and "text" is non-blank. A non-JSON body
            // throws and ends up as null in the catch below.
            if (!j.optBoolean("ok")) null else j.optString("text").ifBlank { null }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates instead of being swallowed as
            // null like other errors.
            throw e
        } catch (e: Throwable) { null }
    }

    /** 把最近 6 条不空消息 + 当前问题组装成 messages 数组，历史总长度受 2400 字预算限制。
     *  withStyle=true 时给当前问题附一道风格指令。 */
    private fun messagesOf(history: List<ChatTurn>, userText: String, withStyle: Boolean): JSONArray {
        val content = if (withStyle) "$userText$STYLE_HINT" else userText
        val arr = JSONArray()
        // The current question is reserved first. For example, a 400-char question with the hint
        // leaves 2000 chars for history. A question of 2400 or more leaves 0, so no history is
        // sent.
        val budget = (2400 - content.length).coerceAtLeast(0)
        var used = 0
        val recent = ArrayDeque<ChatTurn>()
        // Blank turns are dropped after taking the last 6, so fewer than 6 may remain. Walking
        // newest-first and stopping at the first turn that doesn't fit means older turns are never
        // sent past a gap. With budget 1000 and newest turns of 600 then 500, only the 600 one is
        // kept.
        for (t in history.takeLast(6).filter { it.text.isNotBlank() }.asReversed()) {
            if (used + t.text.length > budget) break
            // addFirst undoes the reversed walk, so the kept turns go out oldest to newest.
            recent.addFirst(t)
            used += t.text.length
        }
        for (t in recent) arr.put(JSONObject().put("role", if (t.fromUser) "user" else "assistant").put("content", t.text))
        arr.put(JSONObject().put("role", "user").put("content", content))
        return arr
    }

    /** AI 扩写需求：把「名称+分类+原话」补全成结构化的需求描述。
     *  提示词里禁止联系方式，结果里再剔除电话、邮箱与联系指令作为兜底。 */
    suspend fun expandDemand(title: String, category: String, brief: String): String? {
        val prompt = buildString {
            append("请把下面这条企业服务需求补全成结构化的需求描述，用于服务商评估与报价。\n")
            if (title.isNotBlank()) append("需求名称：").append(title).append('\n')
            if (category.isNotBlank()) append("需求分类：").append(category).append('\n')
            append("客户原话：").append(brief.trim().ifBlank { "（客户还没写，请按需求名称与分类合理推断一个常见场景）" })
            append("\n\n只输出正文，不要寒暄，不要用 Markdown 的 # 或 * 符号。严格按这四段写，每段用【】小标题：\n")
            append("【需求 / 场景】要解决什么问题、给谁用、现在是怎么做的\n")
            append("【必须有的功能】3–5 条，每条一句话，具体可执行\n")
            append("【交付与验收】怎么算做完、验收看什么\n")
            append("【预算与周期】给合理区间建议，注明仅供参考\n")
            append("总字数 300–450 字，写具体，不要空话套话。\n")
            append("严禁出现任何联系方式（电话、微信、邮箱、网址）与具体公司名 —— 生成结果会直接发给客户，编造联系方式属于严重错误。")
        }
        // Chat mode with no history and no agent, so no style hint or agent field is added.
        val raw = ask("chat", prompt, emptyList(), emptyList()) ?: return null
        // 兜底：剔除手机号/座机、邮箱，以及「可联系/电话/微信/邮箱/网址：…」这类联系指令
        val cleaned = raw
            .replace(Regex("(?:1[3-9]\\d{9}|0\\d{2,3}[-\\s]?\\d{7,8})"), "")
            .replace(Regex("[\\w.+-]+@[\\w-]+\\.[\\w.]+"), "")
            .replace(Regex("(?i)(可联系|联系电话|电话|微信|邮箱|网址)[：:\\s]*[^\\n。，]*"), "")
            .replace(Regex("[ \\t]{2,}"), " ")
        // Removals can leave leading or trailing whitespace. The result may be an empty string
        // rather than null.
        return cleaned.trim()
    }

    private fun agentJson(a: AiAgent): JSONObject =
        JSONObject().put("id", a.id).put("name", a.name).put("scope", a.scope)

    /**
     * Shared request path for recommend, faq and expandDemand.
     */
    private suspend fun ask(
        mode: String,
        userText: String,
        products: List<Product>,
        history: List<ChatTurn>,
        thinking: Boolean = false,
        agent: AiAgent? = null,
        profileId: Long = 0,
        context: String? = null,
    ): String? {
        val token = Session.token() ?: return null
        return try {
            val body = JSONObject()
                .put("mode", mode)
                .put("thinking", thinking)
                .put("messages", messagesOf(history, userText, mode == "recommend" || mode == "faq"))
            if (agent != null) body.put("agent", agentJson(agent))
            if (profileId > 0L) body.put("profileId", profileId)
            if (!context.isNullOrBlank()) body.put("context", context)
            if (products.isNotEmpty()) {
                val arr = JSONArray()
                // At most 6 products are sent, with priceText as the price field.
                for (p in products.take(6)) arr.put(JSONObject().put("id", p.id).put("name", p.name).put("price", p.priceText))
                body.put("products", arr)
            }

            val headers = mapOf(
                "Content-Type" to "application/json; charset=utf-8",
                "Authorization" to "Bearer $token",
            )
            // 连接 5s；总 45s
            val resp = Http.postJson(URL, headers, body.toString(), 5_000L, 45_000L)
            if (resp.code == 401 || resp.code == 403) {
                SessionGuard.onTokenRejected()
                return null
            }
            if (!resp.isSuccessful) return null
            val j = JSONObject(resp.body)
            // Same success rule as docs: "ok" must be true and the text non-blank.
            if (!j.optBoolean("ok")) null else j.optString("text").ifBlank { null }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
    }
}
