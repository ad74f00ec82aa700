package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.Product
import com.nortafen.app.ui.components.BlockList
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.RowDivider
import com.nortafen.app.ui.components.ServiceRow
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space

// Featured-services section of the market home: a header row, then either a
// loading box, an empty notice, or the list of featured services.
@Composable
private fun MarketHomeFeatured(
    featured: List<Product>,
    isLoading: Boolean,
    onOpenService: (Long) -> Unit,
    onViewAll: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each section keeps its own scroll state. Placing it inside another vertically scrolling
    // parent of unbounded height makes Compose throw at measure time.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
    ) {
        // The whole header row is clickable, so tapping the title opens the full list just like
        // the pill does.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onViewAll)
                .padding(horizontal = Space.lg, vertical = Space.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "推荐服务",
                modifier = Modifier.weight(1f),
                color = Brand.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "查看全部 ›",
                modifier = Modifier
                    .clip(RoundedCornerShape(Radius.pill))
                    .background(Brand.blueLight)
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                color = Brand.blue,
                fontSize = 13.sp,
            )
        }

        when {
            // Loading is checked before emptiness, so an empty list that is still loading shows
            // the loader, not the "no services" notice.
            isLoading -> {
                // A fixed 160dp height keeps room for the loader, so the section does not collapse
                // to the loader's own size.
                Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.TopStart) {
                    LoadingBox()
                }
            }
            featured.isEmpty() -> {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = Space.lg),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        "暂无推荐服务，点上面的类目进去看看。",
                        modifier = Modifier.padding(horizontal = Space.lg),
                        color = Brand.ink3,
                        fontSize = 12.5.sp,
                    )
                }
            }
            else -> {
                Column(modifier = Modifier.padding(horizontal = Space.lg)) {
                    BlockList {
                        featured.forEachIndexed { index, product ->
                            ServiceRow(
                                product = product,
                                onClick = { onOpenService(product.id) },
                            )

                            // Dividers go only between rows: three services get two dividers and
                            // the last row has none.
                            if (index != featured.lastIndex) {
                                RowDivider(indent = 78.dp)
                            }
                        }
                    }
                }

                Spacer(Modifier.height(Space.md))
                // The second way into the full list appears only when there are featured services
                // to show.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Space.lg)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Brand.blueLight)
                        .clickable(onClick = onViewAll)
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "查看全部服务",
                        color = Brand.blue,
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                Text(
                    "以上为运营精选；想看全站服务，点「查看全部」。",
                    modifier = Modifier.padding(horizontal = Space.lg, vertical = Space.sm),
                    color = Brand.ink3,
                    fontSize = 11.5.sp,
                )
            }
        }
        Spacer(Modifier.height(Space.xxl))
    }
}

/**
 * Category section: a hint line, then a loader, an empty notice, or the list of usable categories.
 */
@Composable
private fun MarketHomeCategories(
    categories: List<ProductCategory>,
    isLoading: Boolean,
    onOpenCategory: (ProductCategory) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Space.lg)
            .padding(bottom = Space.xxl),
        verticalArrangement = Arrangement.spacedBy(Space.md),
    ) {
        Text(
            "选一个类目进去",
            color = Brand.ink3,
            fontSize = 12.sp,
        )

        if (isLoading) {
            LoadingBox()
            // return@Column ends the column's content here, so neither the empty notice nor the
            // list is composed while loading.
            return@Column
        }

        // Categories with a blank name or an id of 0 are dropped, so a non-empty list made only of
        // such entries still shows the empty notice below.
        val usable = categories.filter { it.name.isNotBlank() && it.id != 0L }
        if (usable.isEmpty()) {
            EmptyBox("暂无可用类目，稍后再试。")
            return@Column
        }

        BlockList {
            usable.forEachIndexed { index, category ->
                CategoryRow(
                    category = category,
                    onClick = { onOpenCategory(category) },
                )

            }
        }
    }
}

/**
 * One tappable entry: a text icon in a 42dp tile, a title and a description, and a trailing
 * chevron.
 */
@Composable
private fun MarketHomeEntryRow(
    icon: String,
    title: String,
    desc: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = Space.md, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Brand.blueLight),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                icon,
                color = Brand.blue,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }

        Spacer(Modifier.width(Space.md))
        // The weight keeps the chevron at the row's end. Long titles and descriptions are cut to
        // one line with an ellipsis rather than pushing it out.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                title,
                color = Brand.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                desc,
                color = Brand.ink3,
                fontSize = 11.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        Text("›", color = Brand.ink4, fontSize = 18.sp)
    }
}
