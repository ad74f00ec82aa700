/*
 * Defines the registration states of an intellectual property right, each pairing a stored code
 * with a display label, a color and a next-step hint, and maps raw code strings back to a state.
 */
package com.nortafen.app.data

import androidx.compose.ui.graphics.Color

/** 知识产权的登记状态 */
enum class IpRightStatus(
    val code: String,
    val label: String,
    val color: Color,
    /** 下一步期望，空串表示无 */
    val next: String,
) {
    APPLYING("applying", "申请中", Color(0xFF1257E0), "等待受理"),
    ACCEPTED("accepted", "已受理", Color(0xFF1257E0), "等待实质审查"),
    ANNOUNCED("announced", "初审公告", Color(0xFF6B4DFF), "等待注册公告"),
    REGISTERED("registered", "已注册", Color(0xFF12A150), "维持有效"),
    MAINTAINING("maintaining", "维持中", Color(0xFF12A150), "按期缴年费"),
    REJECTED("rejected", "已驳回", Color(0xFFD93F3F), "可考虑复审"),
    INVALID("invalid", "已失效", Color(0xFF8A93A8), "不可恢复"),
    UNKNOWN("unknown", "未知", Color(0xFF8A93A8), "");

    /**
     * Lookup scans every value with case-sensitive equality, so a null code or one like "Accepted"
     * matches nothing and yields UNKNOWN.
     */
    companion object {
        /** 按 code 查找，找不到时返回 UNKNOWN */
        fun of(code: String?): IpRightStatus = values().firstOrNull { it.code == code } ?: UNKNOWN
    }
}
