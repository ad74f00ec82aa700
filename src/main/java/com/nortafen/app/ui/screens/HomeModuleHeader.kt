/*
 * Renders the heading block of the home screen's current module section: a title with an action
 * link, a subtitle, then spacing. Everything is read from the shared MutableState module, so when
 * module.value changes, this block recomposes with new text and a new action target. Content
 * extends LazyItemScope, so it runs only as a lazy list item.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.ui.components.SectionTitle
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Space

class HomeModuleHeader(
    private val onOpenSolutions: () -> Unit,
    private val onOpenAiLanding: () -> Unit,
    private val openAllProducts: () -> Unit,
    private val onOpenMarket: () -> Unit,
    private val module: MutableState<HomeModule>
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            Modifier.padding(horizontal = Space.lg),
        ) {
            // PRODUCTS gets a fixed heading; every other module shows its label plus a fixed
            // suffix.
            SectionTitle(
                title = if (module.value == HomeModule.PRODUCTS) "我们的产品" else module.value.label + "精选",
                actionLabel = when (module.value) {
                    HomeModule.PRODUCTS -> "官网全部产品"
                    HomeModule.SOLUTIONS -> "全部方案"
                    HomeModule.AI -> "AI 落地"
                    else -> "全部服务"
                },
                onAction = when (module.value) {
                    HomeModule.SOLUTIONS -> onOpenSolutions
                    HomeModule.AI -> onOpenAiLanding
                    HomeModule.PRODUCTS -> openAllProducts
                    else -> onOpenMarket
                }
            )
            // The small gap separates the title row from the subtitle.
            Spacer(Modifier.height(5.dp))
            Text(module.value.subtitle, color = Brand.ink3, fontSize = 12.5.sp, lineHeight = 18.sp)
            // Space.md separates this header from the module's content below.
            Spacer(Modifier.height(Space.md))
        }
    }
}
