/*
 * Bundles a title and description with an optional keyword that defaults to null.
 */
package com.nortafen.app.ui.screens

data class Feature(val title: String, val desc: String, val keyword: String? = null)
