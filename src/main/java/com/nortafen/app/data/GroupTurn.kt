package com.nortafen.app.data

/** 一轮群聊消息 */
data class GroupTurn(
    /** true=用户消息，false=智能体回答 */
    val fromUser: Boolean,
    val text: String,
    /** 回答者智能体 id（fromUser=false 时有效） */
    val agentId: String = "",
    /** 系统提示 */
    val system: Boolean = false,
    /** 发送/到达时间 */
    val at: Long = 0L,
    /** 本轮附件 */
    val attachments: List<AiAttachment> = emptyList(),
)
