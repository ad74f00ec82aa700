package com.nortafen.app.data

/** 助手对话一轮。 */
data class ChatTurn(val fromUser: Boolean, val text: String, val at: Long = 0)
