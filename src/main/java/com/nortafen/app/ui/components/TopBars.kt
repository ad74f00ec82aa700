/*
 * Provides the bars at the top of pages. CyTopBar is a 52dp row with an optional back button, a
 * one-line title and the caller's actions. PageTopBar reuses it and appends a search icon.
 * InlineSearchBar is a row of the same height with a rounded text field and a cancel button, for
 * use in the top-bar position. The caller owns the query text, which flows in through query and
 * back out through onQueryChange.
 */
package com.nortafen.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.Type

/**
 * 二级页顶栏：返回（[onBack] 为 null 时不显示）+ 标题 + 右侧 [actions]。透明底，跟随页面背景。
 */
@Composable
fun CyTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Row(
        Modifier.fillMaxWidth().height(52.dp).padding(end = Space.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no back button, a Space.lg spacer takes its place, so the title keeps a left inset
        // instead of touching the edge.
        if (onBack != null) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = Brand.ink)
            }
        } else {
            Spacer(Modifier.width(Space.lg))
        }
        // weight(1f) lets a long title ellipsize instead of pushing the actions off the bar.
        Text(
            title, color = Brand.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
        )
        // The actions run in RowScope after the weighted title, so they keep their natural width
        // at the right end.
        actions()
    }
}

/**
 * 列表页顶栏：[CyTopBar] 的样式 + 搜索图标（给了 [onSearch] 才有）+ 右侧 [rightSlot]。
 */
@Composable
fun PageTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    onSearch: (() -> Unit)? = null,
    rightSlot: @Composable RowScope.() -> Unit = {},
) {
    // rightSlot is placed first, so the search icon, when present, is always the rightmost item.
    CyTopBar(title, onBack) {
        rightSlot()
        if (onSearch != null) SearchIconButton(onClick = onSearch)
    }
}

/**
 * 顶栏位置的行内搜索框：输入框 + 「取消」。[onSearch] 在键盘「搜索」键时调用；[autoFocus] 时一出现就拿焦点。
 */
@Composable
fun InlineSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    onClose: () -> Unit,
    placeholder: String = "搜索",
    onSearch: (() -> Unit)? = null,
    autoFocus: Boolean = false,
) {
    // remember keeps one FocusRequester for the bar's lifetime. The effect below reads autoFocus
    // only on its single first run, so switching it on later does nothing, and runCatching absorbs
    // a focus request that fails.
    val focus = remember { FocusRequester() }
    // Runs once when the bar enters composition; requesting focus raises the soft keyboard.
    LaunchedEffect(Unit) { if (autoFocus) runCatching { focus.requestFocus() } }
    Row(
        Modifier.fillMaxWidth().height(52.dp).padding(start = Space.lg, end = Space.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The pill-shaped field takes weight(1f), which leaves the cancel button its natural
        // width.
        Row(
            Modifier
                .weight(1f)
                .height(36.dp)
                .clip(RoundedCornerShape(Radius.pill))
                .background(Color.White)
                .padding(horizontal = Space.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Search, null, tint = Brand.ink3, modifier = Modifier.size(15.dp))
            Spacer(Modifier.width(Space.sm))
            // The placeholder and the field are stacked in one Box; the placeholder draws only
            // while query is empty, so it vanishes on the first typed character.
            Box(Modifier.weight(1f)) {
                if (query.isEmpty()) Text(placeholder, color = Brand.ink3, style = Type.meta, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The IME shows a search key, and pressing it calls onSearch, or does nothing when
                // onSearch is null. The field never changes query itself: it reports edits through
                // onQueryChange and shows whatever the caller passes back.
                BasicTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                    textStyle = Type.meta.copy(color = Brand.ink),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { onSearch?.invoke() }),
                    cursorBrush = SolidColor(Brand.blue),
                )
            }
        }
        // Cancel only calls onClose and leaves the query untouched.
        TextButton(onClick = onClose) { Text("取消", color = Brand.ink2, fontSize = 14.sp) }
    }
}
