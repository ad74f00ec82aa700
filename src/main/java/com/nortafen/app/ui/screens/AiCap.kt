/*
 * Holds one AI capability entry: a title, a description and a keyword.
 */
package com.nortafen.app.ui.screens

private data class AiCap(
    val title: String,
    val desc: String,
    val keyword: String,
)
