package com.nortafen.app.ui.screens

/** 落地页流程中的一步：名称 + 一句说明。 */
data class Step(val title: String, val desc: String)
