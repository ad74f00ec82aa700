/*
 * Names where a right's data came from, each with a display label.
 */
package com.nortafen.app.data

enum class IpSource(val label: String) {
    API("API 同步"), PLATFORM("平台代录"), ORDER("订单生成"), CUSTOMER("客户上传"),
}
