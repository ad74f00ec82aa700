/*
 * Runs HomeSlides.load(true) as a suspend job and returns slides grouped by category. A thrown
 * exception becomes null, which keeps a failed load apart from an empty map.
 */
package com.nortafen.app.ui.screens

import com.nortafen.app.data.HomeSlide
import com.nortafen.app.data.HomeSlideCategory
import com.nortafen.app.data.HomeSlides
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the home slides; any failure yields null.
 */
internal class HomeScreenSlidesJob : suspend (CoroutineScope) -> Map<HomeSlideCategory, List<HomeSlide>>? {
    override suspend fun invoke(scope: CoroutineScope): Map<HomeSlideCategory, List<HomeSlide>>? =
        runCatching { HomeSlides.load(true) }.getOrNull()
}
