package com.nortafen.app.ui.components

/** One slide of the home banner: title, optional subtitle and image, and a click action. */
data class HomeBannerSlide(
    val title: String,
    val subtitle: String = "",
    val imageUrl: String? = null,
    val onClick: () -> Unit = {},
)
