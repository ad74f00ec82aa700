package com.nortafen.app.data

import org.json.JSONObject

data class ProjectTask(
    val id: Long,
    val name: String = "",
    val status: String = "",
    val category: String? = null,
    val doneDate: String? = null,
    val ownerId: Long? = null,
    val assigneeId: Long? = null,
    val tags: String = "",
    val confirmed: Boolean = false,
) {

    /** 需要客户确认且尚未确认。 */
    val needCustomerConfirm: Boolean get() = TaskConfirm.pending(tags, confirmed)
    /** 客户已确认（标签 + 已确认 两者并存才算）。 */
    val customerConfirmed: Boolean get() = confirmed && TaskConfirm.hasMark(tags)
    /** 展示用标签串。 */
    val displayTags: String get() = TaskConfirm.strip(tags)
    /** Display name, falling back to the record id when the name is blank. */
    val displayName: String get() = name.ifBlank { "任务 #$id" }

    /** True when the status is 已完成. */
    val done: Boolean get() = status.contains("已完成")

    /** True when the status is 进行中. */
    val doing: Boolean get() = status.contains("进行中")

    /**
     * True when [accountId] owns or is assigned this task. When neither owner
     * nor assignee is set the task is left open, so any member may complete it.
     */
    fun canComplete(accountId: Long?): Boolean {
        // A null caller is refused even for an unassigned task.
        if (accountId == null) return false
        // 待分配 = 无负责人也无承接人。
        if (ownerId != null && ownerId == accountId) return true
        if (assigneeId != null && assigneeId == accountId) return true
        // Open only when both are unset. Owner 5, no assignee and caller 7 gives false.
        return ownerId == null && assigneeId == null
    }

    companion object {
        /**
         * The owner and assignee ids are checked with isNull first, so a JSON null stays null
         * instead of going through Json.long. A missing confirmation flag reads as false.
         */
        fun from(o: JSONObject) = ProjectTask(
            id = Json.long(o, "id"),
            name = Json.str(o, "ud_mingcheng_83557b"),
            status = Json.str(o, "ud_wanchengzhuangtai_079053"),
            category = Json.strOrNull(o, "ud_fenlei_d73979"),
            doneDate = Json.strOrNull(o, "ud_wanchengriqi_c63c29"),
            ownerId = if (o.isNull("ud_account_account_834fe1")) null else Json.long(o, "ud_account_account_834fe1"),
            assigneeId = if (o.isNull("ud_accountrenwuchengjieren_account_54b5c0")) null else Json.long(o, "ud_accountrenwuchengjieren_account_54b5c0"),
            tags = Json.str(o, "ud_biaoqian_4a20dd"),
            confirmed = o.optBoolean("ud_quren_gongshi", false),
        )
    }
}
