/*
 * Builds every share payload in the app from the raw fields of one shared object: product,
 * project, demand, demand plan, case, solution, version update, invite or task. Each factory reads
 * links from ShareLinks, sets a fixed category badge and trims a summary to a cap (140, 90 or 80
 * characters). No state is kept, so calls are independent and in any order. Only the task factory
 * strips rich HTML through RichHtml.plain, wraps its link with appOpen, fills qrUrl and appends
 * the app download link; the version factory is the only one that returns no URL.
 */
package com.nortafen.app.ui.components

import com.nortafen.app.data.Product
import com.nortafen.app.data.RichHtml
import com.nortafen.app.data.ShareLinks

/**
 * 各分享对象的统一分享工厂。卡片/按钮只调这里，不散落拼装文案。
 * 现覆盖：产品 / 项目 / 版本 / 邀请 / 任务 / 需求(含专属方案) / 案例 / 方案。
 * 共同约定：
 *   - 有网页 → url 填链接；版本更新无链接，只给纯文本
 *   - 任务的分享链接走 appOpen，二维码为 App 内任务链接
 *   - App 下载链接仅在任务分享里附加。
 */
object SharePayloads {

    /** 产品 — 给网页链接 */
    fun product(p: Product) = SharePayload(
        title = p.name,
        text = "${p.name} · 松鼠云企服\n${ShareLinks.product(p.id)}",
        url = ShareLinks.product(p.id),
        meta = if (p.plugin) "应用" else "企业服务",
        subtitle = p.intro.trim().take(140),
        qrUrl = null
    )

    /** 项目 — 项目进度链接（对方登录后只能查看） */
    fun project(projectId: Long, projectName: String) = SharePayload(
        title = projectName.ifBlank { "项目进度" },
        text = "${projectName.ifBlank { "项目进度" }} · 松鼠云企服\n" +
            ShareLinks.project(projectId) + "\n（对方登录后可查看，只能查看）",
        url = ShareLinks.project(projectId),
        meta = "项目",
        subtitle = "项目进度、任务与版本记录",
        qrUrl = null
    )

    /** 需求 — 直接给网页；专属方案走 [demandShare] */
    fun demand(demandId: Long, title: String, desc: String) = SharePayload(
        title = title.ifBlank { "需求 #$demandId" },
        text = "${title.ifBlank { "需求 #$demandId" }} · 需求详情\n" +
            ShareLinks.demand(demandId) + "\n—— 松鼠云企服 · 需求市场",
        url = ShareLinks.demand(demandId),
        meta = "需求",
        subtitle = desc.trim().take(90),
        qrUrl = null
    )

    /** 需求专属方案（PDF）—— 由调用方传入已生成的方案链接 */
    fun demandShare(demandId: Long, title: String, url: String) = SharePayload(
        title = title.ifBlank { "需求 #$demandId" },
        text = "${title.ifBlank { "需求 #$demandId" }} · 专属方案\n" +
            url + "\n—— 松鼠云企服",
        url = url,
        meta = "方案分享",
        subtitle = "填写联系方式后查看方案，可下载 PDF",
        qrUrl = null
    )

    /** 案例 — 直接给网页 */
    fun caseItem(caseId: Long, name: String, intro: String) = SharePayload(
        title = name,
        text = "$name · 客户案例\n${ShareLinks.caseDetail(caseId)}\n—— 松鼠云企服",
        url = ShareLinks.caseDetail(caseId),
        meta = "客户案例",
        subtitle = intro.trim().take(90),
        qrUrl = null
    )

    /** 解决方案 — 直接给网页 */
    fun solution(solutionId: Long, name: String, intro: String) = SharePayload(
        title = name,
        text = "$name · 行业解决方案\n${ShareLinks.solution(solutionId)}\n—— 松鼠云企服",
        url = ShareLinks.solution(solutionId),
        meta = "解决方案",
        subtitle = intro.trim().take(90),
        qrUrl = null
    )

    /** 项目版本更新 — 无链接；分享文案内含「更新内容」，摘要取首个非空行 */
    fun version(
        projectName: String,
        projectId: Long,
        versionName: String,
        publishedAt: String,
        note: String
    ): SharePayload {
        // Title and first text line share this head; projectName "CRM" with versionName "v2" gives
        // "CRM · v2", and a blank project name leaves just "v2".
        val headBase = if (projectName.isNotBlank()) "$projectName · $versionName" else versionName
        val sb = StringBuilder().apply {
            append("$headBase\n")
            // A blank publish time prints "—", so this line is never left empty.
            append("发布时间：${publishedAt.ifBlank { "—" }}\n")
            // With a blank note the whole update section is dropped, and the text runs from the
            // publish time straight to the footer.
            if (note.isNotBlank()) {
                append("\n更新内容：\n$note\n")
            }
            append("\n—— 松鼠云企服 · 项目版本记录（项目 #$projectId）")
        }
        // The summary is the first non-blank note line, trimmed and capped at 80 characters; a
        // note "\n  Fix login\nMore" gives "Fix login", and an all-blank note ends as "" through
        // orEmpty.
        val subtitle = note.lineSequence()
            .firstOrNull { it.isNotBlank() }?.trim()?.take(80).orEmpty()
        return SharePayload(
            title = headBase,
            text = sb.toString(),
            url = null,
            meta = "版本更新",
            subtitle = subtitle,
            qrUrl = null
        )
    }

    /** 邀请好友：把邀请码 + 注册链接拼进文案 */
    fun distributor(code: String) = SharePayload(
        title = "松鼠云企服 · 企业服务",
        text = "分享一个企业服务一站式平台（资质、知识产权、工商财税、软件开发）。\n" +
            "用这个链接注册，自动绑定邀请码 $code。\n" +
            ShareLinks.distributor(code),
        url = ShareLinks.distributor(code),
        meta = "邀请好友",
        subtitle = "注册时填邀请码 $code，绑定为我的下级",
        qrUrl = null
    )

    /** 任务分享：
     *   - 分享文案：任务详情（前 200 字）+ 完成结果（前 300 字，超出提示在 App 内看全文）+ App 内任务链接 + App 下载链接
     *   - 链接：App 内任务链接经 appOpen 包装
     *   - 二维码：App 内任务链接
     */
    fun task(
        taskId: Long,
        name: String,
        status: String,
        projectName: String,
        detail: String,
        result: String,
        dueLabel: String
    ): SharePayload {
        // A blank name falls back to "任务 #42" for task 42, and that head is reused as the payload
        // title.
        val head = name.ifBlank { "任务 #$taskId" }
        // Detail is turned into plain text before the 200-character cut, so the cap counts visible
        // characters, not markup.
        val detailText = RichHtml.plain(detail).take(200)
        // The full plain result is kept so its length can be compared with the capped copy below.
        val resultPlain = RichHtml.plain(result)
        val resultText = resultPlain.take(300)
        val appUrl = ShareLinks.appTask(taskId)      // App 内任务链接
        val sb = StringBuilder().apply {
            append("【任务】$head\n")
            if (projectName.isNotBlank()) append("项目：$projectName\n")
            append("状态：${status.ifBlank { "—" }}")
            if (dueLabel.isNotBlank()) append(" · $dueLabel")
            if (detailText.isNotBlank()) append("\n\n任务详情：\n$detailText")
            if (resultText.isNotBlank()) {
                append("\n\n完成结果：\n$resultText")
                // The hint appears only when the cap removed text: a 350-character result shows
                // 300 plus the hint, while exactly 300 shows none.
                if (resultPlain.length > resultText.length) append("…（全文在 App 内查看）")
            }
            // These closing lines are appended whatever optional parts were skipped, so every task
            // text ends with the app link, download link and footer.
            append("\n\n在 App 中打开（点开直接看任务）：\n")
            append(appUrl)
            append("\n还没装 App？下载后登录即可查看：\n")
            append(ShareLinks.appDownload())
            append("\n—— 松鼠云企服 · 任务 #$taskId")
        }
        // The share URL is the appOpen-wrapped link while the QR code holds the unwrapped in-app
        // link; a blank project name switches the summary to a fixed phrase.
        return SharePayload(
            title = head,
            text = sb.toString(),
            url = ShareLinks.appOpen(appUrl),        // 分享链接经 appOpen 包装
            meta = "任务",
            subtitle = projectName.ifBlank { "任务进度与交付结果" },
            qrUrl = appUrl                           // 二维码=App 内任务链接
        )
    }
}
