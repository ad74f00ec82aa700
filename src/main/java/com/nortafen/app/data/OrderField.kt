/*
 * Describes one order-form field. The getters compare `type` with "applicant", "select" and
 * "textarea", so any other type string leaves all three false.
 */
package com.nortafen.app.data

/** 下单表单字段配置。 */
data class OrderField(
    val key: String,
    val label: String,
    val type: String,
    val required: Boolean = false,
    val max: Int = 100,
    val hint: String = "",
    val options: List<String> = emptyList(),
    val regex: String = ""
) {
    val isApplicant get() = type == "applicant"
    val isSelect get() = type == "select"
    val isTextArea get() = type == "textarea"
}
