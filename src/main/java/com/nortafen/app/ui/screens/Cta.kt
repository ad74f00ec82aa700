/*
 * Holds a label, optional web and search strings, and an all-services flag.
 */
package com.nortafen.app.ui.screens

data class Cta(
    val label: String,
    val web: String? = null,
    val search: String? = null,
    val seeAllServices: Boolean = false
)
