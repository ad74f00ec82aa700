/*
 * Shows a product's title, price, category badge and descriptive text as one padded block inside a
 * lazy list. The price follows the SKU held in the shared state, so whoever writes that state
 * changes what this item shows. Lines for cycle, intro, tags and notices appear only when their
 * data is present or their flag is set.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.AppCategories
import com.nortafen.app.data.Product
import com.nortafen.app.data.Sku
import com.nortafen.app.ui.components.StatusBadge
import com.nortafen.app.ui.theme.Brand

/**
 * skuState is read during composition, so setting its value elsewhere recomposes this item with
 * the new price.
 */
internal class ServiceDetailInfoItem(private val product: Product, private val skuState: MutableState<Sku?>) {
    @Composable
    operator fun androidx.compose.foundation.lazy.LazyItemScope.invoke() {
        Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(16.dp)) {
                Text(product.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(8.dp))
                // 未选 SKU 时用商品默认价
                val currentSku = skuState.value
                val priceText = currentSku?.priceText ?: product.priceText
                val priceBadgeText = priceText
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(priceBadgeText, color = Brand.red, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(10.dp))
                    // Plugin products take their name from AppCategories by categoryId and fall
                    // back to categoryName when that lookup is blank. Other products always use
                    // categoryName.
                    val catName = if (product.plugin) AppCategories.nameOf(product.categoryId).ifBlank { product.categoryName } else product.categoryName
                    StatusBadge(catName, Brand.blue)
                    // The cycle text is added only when cycleDays is non-null and non-blank. For
                    // example, "7" shows as roughly seven days.
                    product.cycleDays?.takeIf { it.isNotBlank() }?.let {
                        Spacer(Modifier.width(6.dp))
                        Text("约 ${product.cycleDays} 天", color = Brand.ink3, fontSize = 12.sp)
                    }
                }
                if (product.intro.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(product.intro, color = Brand.ink2, fontSize = 13.sp, lineHeight = 20.sp)
                }
                if (product.tags.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    // ASCII commas, full-width commas and hyphens all act as separators, and empty
                    // pieces are dropped, so "a,,b，c-d" becomes "a · b · c · d".
                    val tagText = product.tags.split(",", "，", "-").filter { it.isNotBlank() }.joinToString(" · ")
                    Text(tagText, color = Brand.ink3, fontSize = 12.sp)
                }
                // The offline and plugin notices are separate checks, so a product that is both
                // shows both lines.
                if (!product.online) {
                    Spacer(Modifier.height(10.dp))
                    Text("该服务已下架，可点下方「发布需求」让顾问帮你找替代方案", color = Brand.red, fontSize = 12.5.sp)
                }
                if (product.plugin) {
                    Spacer(Modifier.height(10.dp))
                    Text("应用市场产品需顾问报价，可点下方「发布需求」由顾问对接", color = Brand.orange, fontSize = 12.5.sp)
                }
            }
    }
}
