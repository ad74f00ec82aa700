package com.nortafen.app.ui.screens

/** 路线条目 */
data class Line(val route: String, val no: String, val name: String, val tag: String, val pos: String, val bullets: List<String>)
