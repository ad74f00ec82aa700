package com.nortafen.app.data

class NortafenApi {

  /** 任务列表项 */
  data class TaskItem(
    val id: Long,
    val name: String = "",
    val status: String = "",
    val category: String = "",
    val projectId: Long = 0L,
    val projectName: String = "",
    val dueDate: String? = null,
    val createdAt: String? = null,
  ) {
    /**
     * Exact membership test: a status with extra text around 已完成 is not counted as done here.
     */
    val done get() = status in DONE_STATUSES
    val doing get() = status in DOING_STATUSES
  }

  data class TaskPage(val items: List<TaskItem>, val total: Int)

  /** 任务详情：含标签/结果/工时/费用。 */
  data class TaskFull(
    val id: Long,
    val name: String = "",
    val detail: String = "",
    val status: String = "",
    val category: String = "",
    val tags: String = "",
    val result: String = "",
    val hours: Double? = null,
    val fee: Double? = null,
    val startDate: String? = null,
    val doneDate: String? = null,
    val createdAt: String? = null,
    val projectId: Long = 0,
    val projectName: String = "",
    val ownerId: Long? = null,
    val assigneeId: Long? = null,
    /** 客户确认标志 */
    val confirmed: Boolean = false,
  ) {
    /**
     * Substring match on 已完成 only, so a status containing it counts as done, while 已确认 and 已交付 do
     * not, unlike TaskItem.done.
     */
    val done get() = "已完成".toRegex().containsMatchIn(status)

    /** 待客户确认完成 */
    val needCustomerConfirm: Boolean get() = TaskConfirm.pending(tags, confirmed)
    /** 客户已确认完成 */
    val customerConfirmed: Boolean get() = confirmed && TaskConfirm.hasMark(tags)
    /** 展示用标签：剔除确认标记 */
    val displayTags: String get() = TaskConfirm.strip(tags)

    /** 当前账号是任务的创建人或负责人时可完成 */
    fun canComplete(accountId: Long?) =
      accountId != null && (ownerId == accountId || assigneeId == accountId)
  }

  /** 待办计数；total 不含 demands。 */
  data class TodoCounts(val unpaidOrders: Int = 0, val expiringBiz: Int = 0, val demands: Int = 0) {
    /**
     * Example: counts of 2, 3 and 4 give a total of 5.
     */
    val total get() = unpaidOrders + expiringBiz
  }

  companion object {
    private val DONE_STATUSES = setOf("已完成", "已确认", "已交付")
    private val DOING_STATUSES = setOf("进行中", "测试中")
  }
}
