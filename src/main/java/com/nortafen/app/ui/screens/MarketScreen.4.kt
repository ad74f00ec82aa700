package com.nortafen.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.MarketCategories
import com.nortafen.app.ui.components.CategoryArt
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.CategoryStyle
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space

// Grid of category cells, four to a row, plus the cell for the whole app market.
@Composable
private fun CatGrid(onCategoryClick: (Long) -> Unit, onAllClick: () -> Unit) {
  // The market cell is always appended last with id -1, so it ends the grid. Any category id below
  // zero would also be routed to onAllClick.
  val cells = MarketCategories.TOPS.map { it.id to it.name } + (-1L to "应用市场")
  Column(
    Modifier.fillMaxWidth().padding(horizontal = Space.lg, vertical = Space.md),
  ) {
    // The last chunk may hold fewer than four cells. Six categories plus the market cell make 7
    // cells: one full row, then three cells and one spacer.
    cells.chunked(4).forEach { row ->
      Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
        row.forEach { (id, name) ->
          // A negative id marks the app market cell
          if (id < 0) CatCell(name, Modifier.weight(1f), onAllClick) {
            CategoryArt(CategoryStyle.of(-1L).icon, 46.dp)
          }
          else {
            val style = CategoryStyle.of(id)
            CatCell(name, Modifier.weight(1f), { onCategoryClick(id) }) {
              CategoryArt(style.icon, 46.dp)
            }
          }
        }
        // Pad a short last row so cells keep their width
        repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
      }
    }
  }
}

@Composable
private fun CatCell(name: String, modifier: Modifier = Modifier, onClick: () -> Unit,
                    art: @Composable () -> Unit) {
  // Clipping before clickable keeps the press ripple inside the rounded corners. Padding after
  // clickable makes the padded area part of the tap target.
  Column(modifier.clip(RoundedCornerShape(Radius.md)).clickable { onClick() }
    .padding(vertical = 6.dp),
    horizontalAlignment = Alignment.CenterHorizontally) {
    art()
    Spacer(Modifier.height(6.dp))
    Text(name, color = Brand.ink, fontSize = 11.5.sp, lineHeight = 15.sp,
      textAlign = TextAlign.Center, maxLines = 2,
      overflow = TextOverflow.Ellipsis)
  }
}
