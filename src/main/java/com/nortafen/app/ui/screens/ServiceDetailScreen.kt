/*
 * Shows one product's detail page: it loads the product by id, picks a default SKU, then loads
 * related products, all into local Compose state. That state drives a lazy list of content blocks
 * and a bottom bar that offers either a purchase of the selected SKU or a demand posting. Bumping
 * the retry counter re-runs the load effect. A non-null share payload opens the share sheet over
 * the page.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.Product
import com.nortafen.app.data.Sku
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.PrimaryButton
import com.nortafen.app.ui.components.RichTextBlock
import com.nortafen.app.ui.components.ServiceRow
import com.nortafen.app.ui.components.SharePayload
import com.nortafen.app.ui.components.SharePayloads
import com.nortafen.app.ui.components.ShareSheet
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.diffuseBackground

/**
 * 服务/插件详情页。
 * 展示产品详情、规格 SKU 列表、底部购买或发布需求按钮和相关推荐。
 */
@Composable
fun ServiceDetailScreen(
    productId: Long,
    onBack: () -> Unit,
    onBuy: (productId: Long, skuId: Long) -> Unit,
    onOpenService: (Long) -> Unit,
    onPostDemand: (String) -> Unit,
) {
    // Keeps its last value across reloads, so a retry that fails still leaves the bottom bar
    // showing the previously loaded product.
    var product by remember { mutableStateOf<Product?>(null) }
    // The SKU now selected; it drives the bottom price, the purchase button and the highlighted
    // row in the SKU list.
    var sku by remember { mutableStateOf<Sku?>(null) }
    var related by remember { mutableStateOf<List<Product>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    // Only used as an effect key: each increment restarts the load with the same product id.
    var retryTick by remember { mutableStateOf(0) }
    var share by remember { mutableStateOf<SharePayload?>(null) }

    // Runs again whenever productId or retryTick changes, and the old run is cancelled first.
    LaunchedEffect(productId, retryTick) {
        loading = true
        error = ""
        try {
            val p = NortafenApi.fetchService(productId)
            // A null product counts as an error, not an exception; the early return still goes
            // through finally, so loading ends.
            if (p == null) {
                error = "该服务不存在或已下架"
                return@LaunchedEffect
            }
            product = p
            // The first SKU that can be bought directly comes first, then any SKU, then null if
            // the list is empty. For example, [A ask, B] picks B, [A ask, C ask] picks A, and []
            // gives null.
            sku = p.skus.firstOrNull { !it.ask } ?: p.skus.firstOrNull()
            // A failed related lookup falls back to an empty list, so the main page still shows
            // and only the recommendations block is left out.
            related = try { NortafenApi.fetchRelated(p.categoryId, p.id) } catch (e: Exception) { emptyList() }
        } catch (e: Exception) {
            // An exception with no message falls back to a generic network text.
            error = e.message ?: "网络异常"
        } finally {
            loading = false
        }
    }

    Column(Modifier.fillMaxSize().diffuseBackground()) {
        // The share action appears only once a product is loaded, since the payload is built from
        // it.
        CyTopBar(
            title = if (product?.plugin == true) "应用详情" else "服务详情",
            onBack = onBack,
            actions = {
                product?.let { p ->
                    Text(
                        "分享",
                        Modifier.clickable { share = SharePayloads.product(p) }.padding(horizontal = 12.dp, vertical = 8.dp),
                        color = Brand.blue,
                        fontSize = 13.sp,
                    )
                }
            },
        )

        Box(Modifier.weight(1f)) {
            when {
                loading -> LoadingBox()
                // Also catches a finished load that left product null without setting an error,
                // and shows a generic text for that case.
                error.isNotBlank() || product == null -> ErrorBox(error.ifBlank { "加载失败" }, onRetry = { retryTick += 1 })
                else -> {
                    // The branch above has already ruled out a null product here.
                    val p = product!!
                    LazyColumn(
                        Modifier.fillMaxSize().diffuseBackground(),
                        verticalArrangement = Arrangement.spacedBy(Space.md),
                    ) {
                        item { ServiceHeader(p) }
                        item {
                            ServicePriceBlock(
                                product = p,
                                sku = sku,
                            )
                        }

                        // SKU 列表
                        if (p.skus.isNotEmpty()) {
                            // Rows call back into this screen's sku state, so a tap changes the
                            // bottom bar and the price block in the same recomposition.
                            item {
                                SkuList(
                                    product = p,
                                    selectedSku = sku,
                                    onSelectSku = { s -> sku = s },
                                )
                            }
                        }

                        // 产品 HTML 描述
                        if (p.detailHtml.isNotBlank()) {
                            item { ServiceDetailHtml(p) }
                        }

                        // 相关推荐
                        if (related.isNotEmpty()) {
                            item { RelatedServices(related, onOpenService) }
                        }

                        item { ServiceFooter() }
                    }
                }
            }
        }

        // 底部购买按钮
        val p = product
        // Sits outside the loading and error branches, so it follows product alone, not the load
        // status.
        if (p != null) {
            // A null sku makes sku?.ask null, which is not false, so buying also needs a selected
            // SKU that is not ask-only.
            val canBuy = p.sellable && sku?.ask == false
            Row(
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    // Shows the SKU price when one is selected, or else the product-level price.
                    Text(
                        sku?.priceText ?: p.priceText,
                        color = Brand.red,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        when {
                            canBuy -> "已选：${sku?.name ?: "—"}"
                            !p.online -> "该服务已下架，可发布需求找替代方案"
                            p.plugin -> "应用市场产品需顾问报价"
                            sku == null -> "暂无报价规格"
                            else -> "该规格需先咨询顾问"
                        },
                        color = Brand.ink3,
                        fontSize = 11.5.sp,
                    )
                }
                if (canBuy) {
                    // Guarded again with let, since sku is a nullable state read when the click
                    // happens.
                    PrimaryButton("立即购买", { sku?.let { onBuy(p.id, it.id) } }, Modifier.width(132.dp))
                } else {
                    // Every case that cannot buy, including a missing SKU, posts a demand named
                    // after the product.
                    PrimaryButton("发布需求", { onPostDemand(p.name) }, Modifier.width(132.dp))
                }
            }
        }
    }
    // Dismissing clears the payload, which removes the sheet.
    share?.let { ShareSheet(payload = it, onDismiss = { share = null }) }
}

/**
 * One tappable SKU row. Selection changes the background tint, the check icon and a divider under
 * the row.
 */
@Composable
internal fun SkuRow(sku: Sku, selected: Boolean, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) Brand.blue.copy(alpha = 0.07f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 9.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (selected) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                null,
                Modifier.width(20.dp),
                tint = if (selected) Brand.blue else Brand.ink3,
            )
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                // A blank SKU name is shown as the standard-edition label.
                Text(sku.name.ifBlank { "标准版" }, fontSize = 14.5.sp, fontWeight = FontWeight.Medium)
                if (sku.desc.isNotBlank()) {
                    Spacer(Modifier.height(2.dp))
                    // The description is capped at two lines so long texts keep rows compact.
                    Text(sku.desc, color = Brand.ink3, fontSize = 12.sp, maxLines = 2)
                }
            }
            Spacer(Modifier.width(8.dp))
            // Prices for ask-only SKUs are greyed, and directly buyable ones are red.
            Text(
                sku.priceText,
                color = if (sku.ask) Brand.ink3 else Brand.red,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        if (selected) {
            Spacer(Modifier.height(4.dp))
            HorizontalDivider(color = Brand.blue.copy(alpha = 0.15f))
        }
    }
}

// 封面
@Composable
private fun LazyItemScope.ServiceHeader(product: Product) {
    // Builds the cover item for this product and invokes it inside the lazy item scope.
    with(ServiceDetailCoverItem(product)) { invoke() }
}

// 名称、价格（随所选规格）、分类与周期、简介
@Composable
private fun LazyItemScope.ServicePriceBlock(product: Product, sku: Sku?) {
    // A new selection gives a new state holder, so the info block redraws with its price.
    val skuState = remember(sku) { mutableStateOf(sku) }
    with(ServiceDetailInfoItem(product, skuState)) { invoke() }
}

// 规格列表：点选一行即切换底部价格与购买规格
@Composable
private fun SkuList(product: Product, selectedSku: Sku?, onSelectSku: (Sku) -> Unit) {
    Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(16.dp)) {
        Text("选择规格", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
        Spacer(Modifier.height(8.dp))
        // Selection is matched by id, not by instance, so a reloaded SKU with the same id stays
        // highlighted.
        product.skus.forEach { s ->
            SkuRow(s, selected = s.id == selectedSku?.id, onClick = { onSelectSku(s) })
        }
    }
}

// 产品 HTML 描述
@Composable
private fun ServiceDetailHtml(product: Product) {
    Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(16.dp)) {
        Text(if (product.plugin) "应用介绍" else "服务介绍", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
        Spacer(Modifier.height(8.dp))
        RichTextBlock(product.detailHtml, Modifier.fillMaxWidth())
    }
}

// 相关推荐：同分类的其它服务
@Composable
private fun RelatedServices(related: List<Product>, onOpenService: (Long) -> Unit) {
    Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(vertical = 8.dp)) {
        Text("相关推荐", Modifier.padding(horizontal = 16.dp, vertical = 8.dp), fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
        // Each row passes back only the related product's id, and the caller decides how to open
        // it.
        related.forEach { r -> ServiceRow(r, onClick = { onOpenService(r.id) }) }
    }
}

// 列表末尾留白，免得最后一块贴着底部购买栏
@Composable
private fun ServiceFooter() {
    Spacer(Modifier.height(Space.xl))
}
