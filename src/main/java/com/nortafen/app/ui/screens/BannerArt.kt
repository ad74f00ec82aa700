/*
 * Keeps the remote image addresses of four banners as compile-time string constants inside a
 * file-private object.
 */
package com.nortafen.app.ui.screens

private object BannerArt {
    const val AI = "https://cdn.example/app/banners/ai.png"
    const val MARKET = "https://cdn.example/app/banners/market.png"
    const val PRODUCT = "https://cdn.example/app/banners/product.png"
    const val SOLUTION = "https://cdn.example/app/banners/solution.png"
}
