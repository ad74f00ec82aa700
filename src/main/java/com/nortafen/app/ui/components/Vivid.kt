/*
 * Reusable Compose pieces for a landing screen, all drawn with the app's theme tokens. VividHero
 * draws a gradient header with decorative circles, a brand row, either a login button or a note, a
 * title and subtitle, and ends with a SearchPill. The caller owns the keyword string: SearchPill
 * sends edited text up through onKeywordChange and expects the new value to come back in as its
 * value. CategoryTile, SectionTitle and PillTag are stateless rows and labels that only draw their
 * arguments and forward clicks.
 */
package com.nortafen.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.CategoryStyle
import com.nortafen.app.ui.theme.Grad
import com.nortafen.app.ui.theme.Overlay
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.Type

/** 渐变 Hero + 高光叠层。 */
@Composable
fun VividHero(
    note: String?,
    showLogin: Boolean,
    onLogin: () -> Unit,
    keyword: String,
    onKeywordChange: (String) -> Unit,
    onSearch: () -> Unit,
    title: String = "企业服务，一站直达",
    subtitle: String = "工商财税 · 知识产权 · 软件开发 · 品牌设计",
    modifier: Modifier = Modifier,
) {
    // The clip comes before the background, so the gradient is cut to rounded bottom corners while
    // the top edge stays square.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(bottomStart = Radius.xl, bottomEnd = Radius.xl))
            .background(Grad.hero),
    ) {
        // 装饰高光圆
        Box(Modifier.size(180.dp).offset(x = 120.dp, y = (-70).dp).clip(CircleShape).background(Overlay.white12))
        // Both circles are drawn before the Column, so they sit behind the content. Offset moves
        // them without changing layout, and the outer clip trims whatever spills out. For example,
        // the 180dp circle at y = -70 shows only its lower 110dp.
        Box(Modifier.size(96.dp).offset(x = 232.dp, y = 54.dp).clip(CircleShape).background(Overlay.white12))
        // The top inset is a fixed 44dp rather than a Space token, so it does not change when the
        // spacing scale changes.
        Column(Modifier.fillMaxWidth().padding(start = Space.xl, top = 44.dp, end = Space.xl, bottom = Space.xl)) {
            // 顶栏
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(30.dp).clip(CircleShape).background(Color.White),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("松", color = Grad.heroFallback, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.width(Space.sm))
                    Text("松鼠云企", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
                // The login button wins over the note: when showLogin is true, the note is hidden
                // even if it has text. A null, empty or whitespace-only note leaves the right side
                // empty.
                if (showLogin) {
                    TextButton(onClick = onLogin) { Text("登录", color = Color.White) }
                } else if (!note.isNullOrBlank()) {
                    // The isNullOrBlank check lets the compiler smart-cast note to a non-null
                    // String here.
                    Text(note, color = Overlay.white70, fontSize = 12.5.sp)
                }
            }
            Spacer(Modifier.height(Space.xl))
            Text(title, color = Color.White, style = Type.heroTitle)
            Spacer(Modifier.height(Space.xs))
            Text(subtitle, color = Overlay.white70, style = Type.heroSub)
            Spacer(Modifier.height(Space.lg))
            // The hero passes only the three search arguments, so SearchPill uses its default
            // placeholder and always shows the submit button here.
            SearchPill(keyword, onKeywordChange, onSearch)
        }
    }
}

/** 药丸形白色搜索栏 + 圆形发起按钮。 */
@Composable
fun SearchPill(
    value: String,
    onValueChange: (String) -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "搜服务：商标 / 建站 / 代账…",
    showButton: Boolean = true,
) {
    // 外部改写 value 时 tf 仍是旧值 → 比较后重建 tf 把光标移到末尾；
    // 用户打字时 value 跟随 tf 变化，不重置 tf，以免打断输入法。
    var tf by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    // The effect is keyed on value, so it runs only when the caller passes a new string. If the
    // caller sets value to "商标", tf.text no longer matches, and tf is rebuilt with the cursor at
    // index 2. The remember call has no key, so its initial value is used only on the first
    // composition.
    LaunchedEffect(value) {
        if (value != tf.text) tf = TextFieldValue(value, TextRange(value.length))
    }
    // With the button shown, the end padding drops to 4dp. That places the 30dp circle inside the
    // 38dp bar with 4dp to spare above, below and on the right: (38 − 30) / 2 = 4.
    Row(
        modifier
            .fillMaxWidth()
            .height(38.dp)
            .clip(RoundedCornerShape(Radius.pill))
            .background(Color.White)
            .padding(start = Space.md, end = if (showButton) 4.dp else Space.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Search, null, tint = Brand.ink3, modifier = Modifier.size(15.dp))
        Spacer(Modifier.width(Space.sm))
        // weight(1f) gives the text area all the width left after the icon, the spacer and the
        // button. Inside the Box, the placeholder is drawn first, so the field sits on top of it.
        Box(Modifier.weight(1f)) {
            // Whether the placeholder shows depends on the caller's value, not on the local tf. If
            // the caller does not store the reported text back into value, the placeholder stays
            // visible under the typed text.
            if (value.isEmpty()) Text(placeholder, color = Brand.ink3, style = Type.meta)
            // onValueChange sets tf before notifying the caller. When the echoed value arrives, it
            // already equals tf.text, so the effect leaves the selection alone.
            BasicTextField(
                value = tf,
                onValueChange = { tf = it; onValueChange(it.text) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = Type.meta.copy(color = Brand.ink),
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSubmit() }),
                cursorBrush = SolidColor(Brand.blue),
            )
        }
        // The round arrow button and the keyboard's Search action both call the same onSubmit.
        if (showButton) {
            // 发起按钮：30×30 圆形、居中箭头。
            Box(
                Modifier
                    .size(30.dp)
                    .clip(CircleShape)
                    .clickable { onSubmit() }
                    .background(Grad.cta),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.AutoMirrored.Filled.ArrowForward, "搜索", tint = Color.White, modifier = Modifier.size(18.dp)) }
        }
    }
}

/** 分类格：左 46dp 图标 + 右 名称 + 描述。 */
@Composable
fun CategoryTile(
    name: String,
    desc: String,
    style: CategoryStyle.Style,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The clip comes before clickable, so the touch feedback stays inside the rounded corners. The
    // padding comes last, so taps on the padding also count as clicks on the tile.
    Row(
        modifier
            .clip(RoundedCornerShape(Radius.lg))
            .background(style.tint)
            .clickable { onClick() }
            .padding(horizontal = Space.md, vertical = Space.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CategoryArt(style.icon, size = 46.dp)
        Spacer(Modifier.width(Space.md))
        // weight(1f) limits the text column to the width left after the 46dp art and the spacer,
        // which is what lets the description wrap.
        Column(Modifier.weight(1f)) {
            // 名称单行
            Text(name, style = Type.cardTitle, color = Brand.ink, maxLines = 1)
            // A blank description skips both the 2dp spacer and the text, so the name alone is
            // centered against the icon.
            if (desc.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                // 简介允许换行（≤2 行）
                Text(desc, style = Type.cardDesc, color = Brand.ink2, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** 区块标题（标题 + 可选右侧动作链接）。 */
@Composable
fun SectionTitle(title: String, actionLabel: String? = null, onAction: (() -> Unit)? = null, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        Text(title, style = Type.section, color = Brand.ink)
        // The action link appears only when both the label and the callback are non-null. Passing
        // just one of them shows nothing.
        if (actionLabel != null && onAction != null) {
            TextButton(onClick = onAction) {
                Text(actionLabel, style = Type.sectionAction, color = Brand.blue)
                Icon(Icons.AutoMirrored.Filled.ArrowForward, null, tint = Brand.blue, modifier = Modifier.size(14.dp))
            }
        }
    }
}

/**
 * Draws a small colored label. The clip, background and padding run in that order, so the fill
 * with Radius.xs corners also covers the 7dp by 3dp padding around the text.
 */
@Composable
fun PillTag(text: String, fg: Color, bg: Color, modifier: Modifier = Modifier) {
    Text(
        text,
        style = Type.chip,
        color = fg,
        modifier = modifier.clip(RoundedCornerShape(Radius.xs)).background(bg).padding(horizontal = 7.dp, vertical = 3.dp),
    )
}
