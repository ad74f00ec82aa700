package com.nortafen.app.ui.screens

/**
 * Entrada da lista de ferramentas.
 */
internal data class ToolEntry(
    val badge: String,
    val title: String,
    val desc: String,
    val action: String,
    val onClick: () -> Unit
)
