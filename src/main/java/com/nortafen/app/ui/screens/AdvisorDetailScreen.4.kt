package com.nortafen.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.ui.RemoteImage
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space

// The action text is only shown when the row is clickable.
@Composable
private fun ContactRow(label: String, value: String, action: String?, onAct: (() -> Unit)?) {
    // The click modifier sits before the padding, so the padded area is tappable too. Rows without
    // a handler get no click handling at all.
    Row(Modifier.fillMaxWidth().let { if (onAct != null) it.clickable { onAct() } else it }
        .padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.width(82.dp), color = Brand.ink3, fontSize = 12.5.sp)
        // The fixed 82dp label leaves the rest to the value via weight, so a long value wraps to
        // two lines and ellipsizes instead of pushing the action off the row.
        Text(value, Modifier.weight(1f), color = Brand.ink, fontSize = 12.5.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (action != null && onAct != null) Text(action, color = Brand.blue, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun QrBox(url: String, caption: String, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        RemoteImage(url, Modifier.size(132.dp).clip(RoundedCornerShape(Radius.sm)), caption, ContentScale.Fit, "二维码")
        Spacer(Modifier.height(4.dp))
        Text(caption, color = Brand.ink3, fontSize = 11.sp)
    }
}

@Composable
private fun CtaPill(label: String, primary: Boolean, onClick: () -> Unit) {
    // Clip comes before the background so the fill takes the pill shape, and click before padding
    // so the whole pill responds.
    Box(Modifier.clip(RoundedCornerShape(Radius.pill))
        .background(if (primary) Brand.blue else Color(0xFFF2F5FB))
        .clickable { onClick() }.padding(horizontal = Space.lg, vertical = 9.dp), contentAlignment = Alignment.TopStart) {
        Text(label, color = if (primary) Color.White else Brand.ink2, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
    }
}
