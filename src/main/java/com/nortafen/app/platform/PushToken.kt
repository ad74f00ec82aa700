package com.nortafen.app.platform

/**
 * 推送目标（设备 token）。
 *
 * 来自阿里云移动推送 SDK 的 deviceId。
 */
data class PushToken(
    /** 推送通道，当前为 "aliyun"。 */
    val provider: String,
    /** 阿里云 CloudPush 的 deviceId。 */
    val token: String,
)
