package com.nortafen.app.ui.screens

/** 侧栏分类（标题、说明与 catId）。 */
internal data class SideCat(val title: String, val desc: String, val catId: Long)
