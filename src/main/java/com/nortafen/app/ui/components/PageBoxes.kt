/*
 * Provides the full-area placeholders that screens show instead of content: loading, error and
 * empty states. It also provides PortfolioPage, a list-page scaffold that shows one of these or
 * the caller's content according to a PageState. PortfolioPage reads the state flags in a fixed
 * priority and routes both the gated and the empty case through the private PageNotice card, with
 * the caller's footer filling the space left below it.
 */
package com.nortafen.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.diffuseBackground

/** 加载中：居中转圈 + 可选说明文字，占满父容器。 */
@Composable
fun LoadingBox(text: String? = null) {
    // fillMaxSize plus centring puts the spinner in the middle of whatever area the parent gives;
    // the text line appears only when it is non-blank.
    Box(Modifier.fillMaxSize().padding(Space.xl), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(Modifier.size(28.dp), color = Brand.blue, strokeWidth = 2.5.dp)
            if (!text.isNullOrBlank()) {
                Spacer(Modifier.height(Space.md))
                Text(text, color = Brand.ink3, fontSize = 13.sp)
            }
        }
    }
}

/** 出错：居中错误文字（空时「加载失败」）；给了 [onRetry] 再带一个「重试」按钮。 */
@Composable
fun ErrorBox(message: String?, onRetry: (() -> Unit)? = null) {
    Box(Modifier.fillMaxSize().padding(Space.xl), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // ifBlank { null } turns an empty or whitespace-only message into null, so those cases
            // and a real null all fall back to 加载失败.
            Text(
                message?.ifBlank { null } ?: "加载失败", color = Brand.ink2, fontSize = 13.5.sp,
                lineHeight = 20.sp, textAlign = TextAlign.Center,
            )
            // The retry button is the outlined GhostButton and calls onRetry directly.
            if (onRetry != null) {
                Spacer(Modifier.height(Space.lg))
                GhostButton("重试", onRetry)
            }
        }
    }
}

/** 空状态：标题 + 说明；[actionLabel] 与 [onAction] 都给了才有按钮。 */
@Composable
fun EmptyBox(
    title: String,
    desc: String = "",
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // Unlike the loading and error boxes, this fills only the width; its height comes from the
    // 48dp vertical padding and its content.
    Box(Modifier.fillMaxWidth().padding(horizontal = Space.xl, vertical = 48.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, color = Brand.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            if (desc.isNotBlank()) {
                Spacer(Modifier.height(Space.sm))
                Text(desc, color = Brand.ink3, fontSize = 12.5.sp, lineHeight = 19.sp, textAlign = TextAlign.Center)
            }
            // A button needs both parts: a label without a handler, or a handler without a label,
            // shows no button.
            if (actionLabel != null && onAction != null) {
                Spacer(Modifier.height(Space.lg))
                PrimaryButton(actionLabel, onAction)
            }
        }
    }
}

/**
 * 「我的 xx」列表页骨架：顶栏 + 按 [state] 依次显示 加载 / 出错 / 未绑定企业（[onVerify]）/ 空 / [content]。
 *
 * 空状态是三行文字：[emptyTitle]（版块名）、[emptyHint]（一句结论）、[emptyReason]（说明），
 * 下接可选按钮 [emptyAction]（文字 to 点击）。未绑定与空状态下方再接 [footer]。
 */
@Composable
fun PortfolioPage(
    title: String,
    state: PageState,
    emptyTitle: String,
    emptyHint: String,
    emptyReason: String,
    onRetry: () -> Unit,
    onVerify: () -> Unit,
    emptyAction: Pair<String, () -> Unit>? = null,
    onBack: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
    footer: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxSize().diffuseBackground()) {
        CyTopBar(title, onBack, actions = trailing)
        // weight(1f) gives the body all the height left under the top bar.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            // Checked in this order, so an error wins over a stale gated/empty flag, and the
            // content only shows once nothing else applies.
            when {
                // Loading outranks everything: loading = true with a non-blank error still shows
                // the spinner, and the error appears only once loading clears.
                state.loading -> LoadingBox()
                state.error.isNotBlank() -> ErrorBox(state.error, onRetry)
                // The gated case uses fixed wording and always offers a 去认证 button wired to
                // onVerify, ignoring emptyHint, emptyReason and emptyAction.
                state.gated -> Column(Modifier.fillMaxSize()) {
                    PageNotice(
                        emptyTitle,
                        "还没有关联企业档案",
                        "完成企业实名认证，或用企业分享码校验后，即可在这里查看。",
                        "去认证" to onVerify,
                    )
                    // The footer gets all the height left below the notice card, in both the gated
                    // and the empty branch.
                    Box(Modifier.fillMaxWidth().weight(1f)) { footer() }
                }
                state.empty -> Column(Modifier.fillMaxSize()) {
                    // Here the caller's texts are used, and a null emptyAction means no button.
                    PageNotice(emptyTitle, emptyHint, emptyReason, emptyAction)
                    Box(Modifier.fillMaxWidth().weight(1f)) { footer() }
                }
                else -> content()
            }
        }
    }
}

/** [PortfolioPage] 的提示卡：版块名 + 结论 + 说明 + 可选按钮。 */
@Composable
private fun PageNotice(heading: String, hint: String, reason: String, action: Pair<String, () -> Unit>?) {
    CyCard(Modifier.fillMaxWidth().padding(horizontal = Space.lg, vertical = Space.md)) {
        // spacedBy(Space.sm) puts the same gap between every visible line, so skipping a blank
        // reason leaves no double gap.
        Column(Modifier.fillMaxWidth().padding(Space.xl), verticalArrangement = Arrangement.spacedBy(Space.sm)) {
            Text(heading, color = Brand.ink3, fontSize = 12.5.sp)
            Text(hint, color = Brand.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            if (reason.isNotBlank()) Text(reason, color = Brand.ink2, fontSize = 13.sp, lineHeight = 20.sp)
            if (action != null) {
                Spacer(Modifier.height(Space.xs))
                PrimaryButton(action.first, action.second, Modifier.fillMaxWidth())
            }
        }
    }
}
