/*
 * Shows one advisor's detail page in Compose and hands every navigation or external action back to
 * the caller through callbacks. The advisor is first looked up in the cached advisor list so the
 * page can draw at once. Two independent LaunchedEffect blocks then run: one reloads the advisor
 * list and the "other advisors" strip, the other fetches the relations bundle. Their results land
 * in remembered state that drives a loading, error or content layout. The content is a scrolling
 * column built from the private section and row composables further down, which only read the
 * Advisor, AdvisorRelations and hit objects they are given.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nortafen.app.data.Advisor
import com.nortafen.app.data.AdvisorRelations
import com.nortafen.app.data.Advisors
import com.nortafen.app.ui.RemoteImage
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.DetailSection
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.Radius
import com.nortafen.app.ui.theme.Space
import com.nortafen.app.ui.theme.Type
import java.util.concurrent.CancellationException
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.nortafen.app.ui.components.PillTag
import com.nortafen.app.ui.theme.Grad
import com.nortafen.app.platform.SystemUi
import com.nortafen.app.ui.components.openUrl
import com.nortafen.app.data.AdvisorProduct
import com.nortafen.app.data.CaseHit
import com.nortafen.app.data.SolutionHit
import com.nortafen.app.data.AdvisorPost
import com.nortafen.app.ui.components.CyCard

/** ───────── 顾问详情：完整介绍 / 微信 / 二维码 ───────── */
@Composable
fun AdvisorDetailScreen(
    advisorId: Long,
    onBack: () -> Unit,
    onOpenAdvisor: (Long) -> Unit,
    onOpenAdvisors: () -> Unit,
    onPostDemand: () -> Unit,
    onOpenCases: () -> Unit,
    onOpenService: (Long) -> Unit,
    onOpenWeb: (String) -> Unit,
    onOpenRelated: (Long) -> Unit = {},
) {
    // 先用列表内缓存秒开；再静默刷新列表。
    var advisor by remember(advisorId) { mutableStateOf(Advisors.cached()?.firstOrNull { it.id == advisorId }) }
    // Up to three other advisors from the freshly loaded list; empty until the first load
    // succeeds, so the bottom strip stays hidden until then.
    var others by remember(advisorId) { mutableStateOf<List<Advisor>>(emptyList()) }
    // Starts true only when the cache had no entry for this id; a cached hit renders immediately
    // with no spinner.
    var loading by remember(advisorId) { mutableStateOf(advisor == null) }
    // Error text for the main load; it is only displayed while there is no advisor to show, so a
    // failed refresh over cached data stays silent.
    var error by remember(advisorId) { mutableStateOf("") }
    // Not keyed by advisorId, so the count survives navigating to another advisor; once any retry
    // has happened, every later load on this screen instance passes true to Advisors.list.
    var reloadKey by remember { mutableStateOf(0) }
    // 关联内容
    var relations by remember(advisorId) { mutableStateOf<AdvisorRelations?>(null) }
    // Starts true so the relations area shows its loading line on the first frame, before the
    // second effect has run.
    var relLoading by remember(advisorId) { mutableStateOf(true) }
    // Kept separate from error so a relations failure never replaces the main advisor content.
    var relError by remember(advisorId) { mutableStateOf("") }

    // Restarts whenever the advisor changes or the retry button bumps reloadKey; a restart cancels
    // the previous run, which is why cancellation is rethrown below.
    LaunchedEffect(advisorId, reloadKey) {
        // With a cached advisor the old content stays on screen during the refresh instead of
        // flashing back to the spinner.
        if (advisor == null) loading = true
        error = ""
        try {
            // The flag is false on first entry and true after any retry, e.g. reloadKey 0 gives
            // list(false) and reloadKey 1 gives list(true).
            val list = Advisors.list(reloadKey > 0)
            // Takes list order as is, e.g. ids [5, 9, 2, 7] with advisorId 9 give others [5, 2,
            // 7].
            others = list.filter { it.id != advisorId }.take(3)
            val live = list.firstOrNull { it.id == advisorId }
            // A missing id sets error but leaves any cached advisor in place; the layout then
            // still shows the cached advisor and ignores the error.
            if (live != null) advisor = live
            else error = "没有找到这位服务顾问"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failures only become visible when nothing is on screen; the blank exception message
            // falls back to a fixed text.
            if (advisor == null) error = e.message ?: "顾问资料读取失败，请稍后重试"
        } finally {
            // Runs on success, failure and cancellation alike, so the spinner can never stay stuck
            // after the effect ends.
            loading = false
        }
    }

    // 关联内容单独读、单独收尾：失败不影响上面主资料
    LaunchedEffect(advisorId) {
        // Keyed only by advisorId, so the retry button does not refetch relations; a relations
        // failure has no retry path of its own.
        relLoading = true; relError = ""
        // On failure, relations keeps its previous value, which for a new advisorId is the null
        // the remember block reset it to.
        try { relations = Advisors.relations(advisorId) }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { relError = e.message ?: "关联内容读取失败" }
        finally { relLoading = false }
    }

    // A delegated var cannot be smart-cast, so the current value is copied into a local val that
    // the branches below can treat as non-null.
    val a = advisor
    Column(Modifier.fillMaxSize()) {
        // The title falls back to a generic label while the advisor is still unknown.
        CyTopBar(a?.name ?: "服务顾问", onBack)
        // The spinner shows only when there is nothing to draw; a loading refresh over a cached
        // advisor goes straight to the content branch.
        if (loading && a == null) {
            LoadingBox("正在读取顾问资料…")
        } else if (a == null) {
            // A blank error means the list loaded but lacked this id; retrying increments
            // reloadKey, which restarts only the main load effect.
            ErrorBox(error.ifBlank { "没有找到这位服务顾问" }, onRetry = { reloadKey += 1 })
        } else {
            // Padding is applied after verticalScroll, so the horizontal inset belongs to the
            // scrolled content rather than to the viewport.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Space.lg)
            ) {
                // Top gap under the bar before the hero card.
                Spacer(Modifier.height(Space.md))

                // ── 顾问主卡 ──
                AdvisorHero(a, onPostDemand, onOpenAdvisors)

                // Separates the hero card from the contact block, which may itself be absent.
                Spacer(Modifier.height(Space.lg))

                // ── 联系方式 ──
                ContactSection(a)

                // ── 个人简介 ──
                val intro = a.jianjie
                // A blank jianjie hides the whole section rather than showing an empty card.
                if (intro.isNotBlank()) {
                    DetailSection("个人简介") {
                        Text(intro, color = Brand.ink2, fontSize = 13.sp, lineHeight = 21.sp)
                    }
                }

                // ── 图文简介：图片 + 文字 ──
                val tuwen = a.tuwen
                // The rich block appears only if tuwen is non-blank, differs from the plain intro
                // (so the same text is not shown twice), and has images or text to render.
                if (tuwen.isNotBlank() && tuwen != intro &&
                    (a.tuwenImages.isNotEmpty() || a.tuwenText.isNotBlank())
                ) {
                    // Images come first, each at a fixed 240 dp height with Fit scaling so tall
                    // images letterbox instead of cropping.
                    DetailSection("图文简介") {
                        Column {
                            // Every image is followed by its own spacer, so there is also a gap
                            // after the last image.
                            a.tuwenImages.forEach { url ->
                                RemoteImage(
                                    url = url,
                                    modifier = Modifier.fillMaxWidth().height(240.dp).clip(RoundedCornerShape(Radius.sm)),
                                    contentDescription = "${a.name} 图文简介",
                                    contentScale = ContentScale.Fit
                                )
                                // Gap between consecutive images and before the optional text.
                                Spacer(Modifier.height(Space.sm))
                            }
                            // tuwenText is checked again because the block can qualify on images
                            // alone.
                            if (a.tuwenText.isNotBlank()) {
                                // Same text style as the plain intro so both sections read alike.
                                Text(a.tuwenText, color = Brand.ink2, fontSize = 13.sp, lineHeight = 21.sp)
                            }
                        }
                    }
                }

                // ── 扫码联系：个人二维码 / 企业微信 ──
                val qrs = listOfNotNull(a.qr.ifBlank { null }?.let { it to "个人二维码" },
                    a.wecom.ifBlank { null }?.let { it to "企业微信" })
                // qrs is used only for this emptiness test; the row below re-checks qr and wecom
                // directly.
                if (qrs.isNotEmpty()) {
                    // Shown when at least one of the two codes has an address.
                    DetailSection("扫码直接联系") {
                        // Column stacks the code row above the caption text.
                        Column {
                            // Top alignment keeps the captions level only when both images render
                            // at the same size.
                            Row(horizontalArrangement = Arrangement.spacedBy(Space.md), verticalAlignment = Alignment.Top) {
                                // Each present code gets weight 1, so a single code takes the full
                                // row and two codes split it evenly.
                                if (a.qr.isNotBlank()) QrBox(a.qr, "个人二维码", Modifier.weight(1f))
                                // Same width share as the personal code; with both present each
                                // box gets half the row.
                                if (a.wecom.isNotBlank()) QrBox(a.wecom, "企业微信", Modifier.weight(1f))
                            }
                            // Small gap between the codes and the caption.
                            Spacer(Modifier.height(Space.sm))
                            // The WeChat id is appended only when weixin is non-blank, otherwise
                            // the sentence goes straight to the phone line.
                            Text(
                                "扫码加顾问本人${if (a.weixin.isNotBlank()) "，微信：${a.weixin}" else ""}。也可以直接打电话：000-0000-0000，说清楚你的业务现状就行。",
                                color = Brand.ink3, fontSize = 12.sp, lineHeight = 18.sp)
                        }
                    }
                }

                // ── 下一步引导 ──
                DetailSection("下一步") {
                    // Prompt text above, two action pills below.
                    Column {
                        // Static guidance text, independent of the advisor data.
                        Text(
                            "不确定要不要做系统、预算怎么算、多久能上线 —— 把这三件事说清楚，顾问会先给你一个书面初判，再决定要不要立项。",
                            color = Brand.ink2, fontSize = 12.5.sp, lineHeight = 19.sp)
                        // Gap before the pill row.
                        Spacer(Modifier.height(Space.md))
                        // Pills size to their text; they are not weighted, so they sit
                        // left-aligned.
                        Row(horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalAlignment = Alignment.Top) {
                            // Same callback as the hero's consult button.
                            CtaPill("免费评估需求", primary = true, onClick = onPostDemand)
                            // Opens the case list rather than any advisor-specific case.
                            CtaPill("看客户案例", primary = false, onClick = onOpenCases)
                        }
                    }
                }

                // Spacer before the relations block, which always renders at least its header.
                Spacer(Modifier.height(Space.lg))

                // ── 关联内容 ──
                RelationsSection(a.name, relations, relLoading, relError, onOpenService, onOpenWeb, onPostDemand, onOpenRelated)

                // ── 其他顾问 ──
                if (others.isNotEmpty()) {
                    // The heading and spacing are emitted only when others is non-empty, so
                    // nothing is left over when the list load fails.
                    Spacer(Modifier.height(Space.lg))
                    // Section heading in the shared section style.
                    Text("其他服务顾问", color = Brand.ink, style = Type.section)
                    // Gap before the first advisor card.
                    Spacer(Modifier.height(Space.sm))
                    // Each tap passes that advisor's id, which the caller uses to open another
                    // detail screen.
                    others.forEach { OtherAdvisorRow(it) { onOpenAdvisor(it.id) } }
                }
                // Extra bottom room so the last card can scroll clear of the screen edge.
                Spacer(Modifier.height(Space.xxl))
            }
        }
    }
}

// Hero card of the advisor detail screen,
// with the avatar, name, tags, metrics and the two action buttons.
@Composable
private fun AdvisorHero(advisor: Advisor, onConsult: () -> Unit, onBack: () -> Unit) {
    // Clip before background so the gradient follows the rounded corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radius.lg))
            .background(Grad.hero)
    ) {
        // Equal xl padding on all sides inside the gradient card.
        Column(Modifier.padding(horizontal = Space.xl, vertical = Space.xl)) {
            // Avatar on the left, name lines on the right, vertically centred.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 66 dp translucent circle behind a centred 62 dp avatar leaves a 2 dp light
                // ring on each side.
                Box(
                    Modifier.size(66.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.20f)),
                    contentAlignment = Alignment.Center
                ) { Avatar(advisor, 62.dp, 24.sp) }
                // Gap between the avatar ring and the text column.
                Spacer(Modifier.width(Space.md))
                // Weight 1 lets the text column take the rest of the row, so long names ellipsize
                // instead of pushing the avatar.
                Column(modifier = Modifier.weight(1f)) {
                    // The name is capped at one line.
                    Text(
                        advisor.name, color = Color.White,
                        style = Type.heroTitle.copy(fontSize = 20.sp),
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                    // Blank zhiwei removes both the line and its spacer.
                    if (advisor.zhiwei.isNotBlank()) {
                        // Tight gap under the name.
                        Spacer(Modifier.height(3.dp))
                        // Slightly dimmer than the name to rank below it.
                        Text(advisor.zhiwei, color = Color.White.copy(alpha = 0.92f), fontSize = 12.5.sp)
                    }
                    // gongsi is also shown in the contact section; here it is only a one-line
                    // subtitle.
                    if (advisor.gongsi.isNotBlank()) {
                        // Tighter gap than under the name.
                        Spacer(Modifier.height(2.dp))
                        // Dimmest of the three lines and capped at one line.
                        Text(
                            advisor.gongsi, color = Color.White.copy(alpha = 0.76f), fontSize = 11.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
            // Gap before the tag row.
            Spacer(Modifier.height(Space.sm))
            // Tags lay out in one unwrapped row, so long expert or hangye values can run out of
            // space.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The recommend tag uses a stronger fill than the two text tags.
                if (advisor.recommend) PillTag("推荐顾问", Color.White, Color.White.copy(alpha = 0.20f))
                // Expert tag, hidden when blank.
                if (advisor.expert.isNotBlank()) PillTag(advisor.expert, Color.White, Color.White.copy(alpha = 0.14f))
                // Industry tag, hidden when blank.
                if (advisor.hangye.isNotBlank()) PillTag(advisor.hangye, Color.White, Color.White.copy(alpha = 0.14f))
            }
            // Gap before the metric strip.
            Spacer(Modifier.height(Space.lg))
            // Three equal-width columns.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Null metrics render as a dash rather than 0, so "no data" stays distinct from a
                // real zero.
                HeroMetric(advisor.score?.toString() ?: "—", "松鼠分", Modifier.weight(1f))
                // good is shown as a percentage, e.g. 97 becomes "97%"; null becomes a dash.
                HeroMetric(advisor.good?.let { "$it%" } ?: "—", "好评率", Modifier.weight(1f))
                // Deal count, or a dash when null.
                HeroMetric(advisor.deals?.toString() ?: "—", "历史成交", Modifier.weight(1f))
            }
            // Gap before the two buttons.
            Spacer(Modifier.height(Space.lg))
            // Two equal-width pill buttons.
            Row(horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalAlignment = Alignment.Top) {
                // Primary solid white button that runs the consult callback.
                Box(
                    Modifier
                        .weight(1f).clip(RoundedCornerShape(Radius.pill))
                        .background(Color.White).clickable { onConsult() }.padding(vertical = 11.dp),
                    contentAlignment = Alignment.Center
                ) { Text("找 TA 咨询", color = Brand.blue, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
                // The parameter is named onBack, but the screen passes onOpenAdvisors here, so
                // this button opens the advisor list rather than popping back.
                Box(
                    Modifier
                        .weight(1f).clip(RoundedCornerShape(Radius.pill))
                        .background(Color.White.copy(alpha = 0.16f)).clickable { onBack() }.padding(vertical = 11.dp),
                    contentAlignment = Alignment.Center
                ) { Text("← 返回顾问列表", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
            }
        }
    }
}

/**
 * Value over label, one column of the hero's metric strip; the caller's modifier supplies the
 * equal weight.
 */
@Composable
private fun HeroMetric(value: String, label: String, modifier: Modifier = Modifier) {
    // Only the passed-in modifier is applied, so the width share comes from the caller.
    Column(modifier = modifier) {
        // Bold white value.
        Text(value, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color.White)
        // Minimal gap between value and label.
        Spacer(Modifier.height(1.dp))
        // Dimmed label under the value.
        Text(label, fontSize = 10.sp, color = Color.White.copy(alpha = 0.76f))
    }
}

// Lists the advisor's phone, WeChat, email and company; the section is skipped when all are blank.
@Composable
private fun ContactSection(advisor: Advisor) {
    // All four fields must be blank to skip; one non-blank field is enough to draw the titled
    // section.
    if (advisor.phone.isBlank() && advisor.weixin.isBlank() && advisor.email.isBlank() && advisor.gongsi.isBlank()) return
    // Section titled for contact details.
    DetailSection(title = "联系方式") {
        // Rows stack in fixed order: phone, WeChat, email, company.
        Column {
            // With a blank tel the row still looks tappable and shows its action text, but a tap
            // does nothing.
            if (advisor.phone.isNotBlank()) ContactRow("手机 / 电话", advisor.phone, "拨打") {
                // Dials the tel field, not the displayed phone value.
                if (advisor.tel.isNotBlank()) openUrl("tel:${advisor.tel}")
            }
            // Tapping copies the id rather than opening anything.
            if (advisor.weixin.isNotBlank()) ContactRow("微信", advisor.weixin, "复制") {
                // The second argument is passed with the copied text as a label.
                SystemUi.copyToClipboard(advisor.weixin, "顾问微信")
                // Confirms the copy, since the action has no other visible result.
                SystemUi.toast("微信已复制")
            }
            // Opens a mailto URI built from the raw email field.
            if (advisor.email.isNotBlank()) ContactRow("邮箱", advisor.email, "发邮件") {
                // The email is inserted unencoded.
                openUrl("mailto:${advisor.email}")
            }
            // Passing null for both action and handler makes this a plain, non-clickable row.
            if (advisor.gongsi.isNotBlank()) ContactRow("公司", advisor.gongsi, null, null)
        }
    }
}

// The action text is only shown when the row is clickable.
@Composable
private fun ContactRow(label: String, value: String, action: String?, onAct: (() -> Unit)?) {
    // clickable comes before padding, so the touch and ripple area includes the vertical padding.
    Row(Modifier.fillMaxWidth().let { if (onAct != null) it.clickable { onAct() } else it }
        .padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Fixed 82 dp label width keeps the values aligned in a column across rows.
        Text(label, Modifier.width(82.dp), color = Brand.ink3, fontSize = 12.5.sp)
        // Weight 1 lets the value fill the middle and wrap to at most two lines.
        Text(value, Modifier.weight(1f), color = Brand.ink, fontSize = 12.5.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // Requires both action and onAct, so a label without a handler is never shown.
        if (action != null && onAct != null) Text(action, color = Brand.blue, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * One scannable code image with its caption underneath.
 */
@Composable
private fun QrBox(url: String, caption: String, modifier: Modifier = Modifier) {
    // Centres the image and caption inside whatever width the caller's weight gives.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // Fixed 132 dp square with Fit scaling so the whole code stays visible and uncropped.
        RemoteImage(url, Modifier.size(132.dp).clip(RoundedCornerShape(Radius.sm)), caption, ContentScale.Fit, "二维码")
        // Small gap above the caption.
        Spacer(Modifier.height(4.dp))
        // Caption under the image.
        Text(caption, color = Brand.ink3, fontSize = 11.sp)
    }
}

/**
 * Pill button with a primary filled style or a light secondary style.
 */
@Composable
private fun CtaPill(label: String, primary: Boolean, onClick: () -> Unit) {
    // The Box sizes to the label plus padding, so pills with different text have different widths.
    Box(Modifier.clip(RoundedCornerShape(Radius.pill))
        .background(if (primary) Brand.blue else Color(0xFFF2F5FB))
        .clickable { onClick() }.padding(horizontal = Space.lg, vertical = 9.dp), contentAlignment = Alignment.TopStart) {
        // Text colour flips with primary to stay readable on the chosen fill.
        Text(label, color = if (primary) Color.White else Brand.ink2, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
    }
}

// Relations block of the advisor detail screen: related products, customer cases,
// solutions and posts, a loading line, or a note when there is nothing to show.
@Composable
private fun RelationsSection(
    name: String,
    relations: AdvisorRelations?,
    loading: Boolean,
    error: String,
    onOpenService: (Long) -> Unit,
    onOpenWeb: (String) -> Unit,
    onPostDemand: () -> Unit,
    onOpenSolution: (Long) -> Unit = {}
) {
    // A blank name falls back to "TA", e.g. name "" gives "TA 的关联内容".
    Text(
        text = name.ifBlank { "TA" } + " 的关联内容",
        color = Brand.ink,
        style = Type.section
    )
    // Tight gap between the heading and its explanation.
    Spacer(modifier = Modifier.height(2.dp))
    // Explanatory line shown in every state below.
    Text(
        text = "按数据里的关联关系实时汇总：TA 名下的产品，以及这些产品关联的客户案例与解决方案。",
        color = Brand.ink3,
        fontSize = 11.sp,
        lineHeight = 16.sp
    )
    // Gap before the state-specific content.
    Spacer(modifier = Modifier.height(Space.sm))
    // The branches are tested in order; when relations is null, loading is false and error is
    // blank, none match and only the header shows.
    if (loading && relations == null) {
        // Plain loading line with no spinner.
        Text(
            text = "正在汇总关联内容…",
            color = Brand.ink3,
            fontSize = 12.sp
        )
    } else if (relations == null && error.isNotBlank()) {
        // Shows a fixed failure message; the error text itself is never displayed.
        DetailSection {
            // Static failure text.
            Text(
                text = "关联内容暂时加载失败。",
                color = Brand.ink3,
                fontSize = 12.sp
            )
        }
    } else if (relations != null && relations.isEmpty()) {
        // Only for a loaded but empty bundle; this branch offers the free-assessment action in
        // place of the empty sections.
        DetailSection {
            // Message above, link below.
            Column(modifier = Modifier) {
                // Static empty-state text.
                Text(
                    text = "这位顾问目前没有关联产品/案例数据 —— 直接聊更快：免费评估，或打 000-00000000。",
                    color = Brand.ink3,
                    fontSize = 12.5.sp,
                    lineHeight = 19.sp
                )
                // Gap before the link.
                Spacer(modifier = Modifier.height(Space.sm))
                // Clickable text that runs the same demand callback as the hero's consult button.
                Text(
                    text = "免费评估需求 →",
                    color = Brand.blue,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.clickable(onClick = onPostDemand)
                )
            }
        }
    } else if (relations != null) {
        // Also shown when the list is empty but totalProducts is positive, in which case only the
        // header and "more" note render.
        if (relations.products.isNotEmpty() || relations.totalProducts > 0) {
            // The trailing count uses totalProducts, not the number of rows listed.
            DetailSection(
                title = "TA 名下的产品",
                trailing = "共 ${relations.totalProducts} 件"
            ) {
                // Rows followed by the optional "more" note.
                Column(modifier = Modifier) {
                    // Every product in the list is rendered; there is no cap here, unlike cases
                    // and solutions.
                    relations.products.forEach { p ->
                        ProductRow(p) { onOpenService(p.id) }
                    }
                    // E.g. totalProducts 12 with 5 listed shows the note saying only the latest 5
                    // appear here.
                    if (relations.totalProducts > relations.products.size) {
                        // Gap before the note.
                        Spacer(modifier = Modifier.height(4.dp))
                        // The note's count is products.size.
                        Text(
                            text = "这里只列出最近 ${relations.products.size} 件；去企服市场或应用市场看全部。",
                            color = Brand.ink3,
                            fontSize = 11.sp
                        )
                    }
                }
            }
        }
        // The trailing count is the full list size while only six rows render, e.g. 9 cases show
        // "9 个" above six rows.
        if (relations.cases.isNotEmpty()) {
            // Section for cases linked through the advisor's products.
            DetailSection(
                title = "TA 做过的客户案例",
                trailing = "${relations.cases.size} 个"
            ) {
                // Column holds the capped case rows.
                Column(modifier = Modifier) {
                    // At most the first six cases are drawn.
                    relations.cases.take(6).forEach { c ->
                        CaseRow(c) {
                            // Cases open as a web page: the case id is put into a query string and
                            // passed to onOpenWeb.
                            onOpenWeb("https://www.app.example/case.html?id=${c.id}")
                        }
                    }
                }
            }
        }
        // Same six-row cap and full-size count as cases.
        if (relations.solutions.isNotEmpty()) {
            // Section for solutions linked through the advisor's products.
            DetailSection(
                title = "TA 参与过的解决方案",
                trailing = "${relations.solutions.size} 个"
            ) {
                // Column holds the capped solution rows.
                Column(modifier = Modifier) {
                    // At most the first six solutions are drawn.
                    relations.solutions.take(6).forEach { s ->
                        SolutionRow(s) { onOpenSolution(s.id) }
                    }
                }
            }
        }
        // Posts are listed in full and their rows are not clickable.
        if (relations.posts.isNotEmpty()) {
            // Section for the advisor's posts.
            DetailSection(
                title = "TA 发布的帖子",
                trailing = "${relations.posts.size} 篇"
            ) {
                // Column holds every post row.
                Column(modifier = Modifier) {
                    // PostRow takes no click handler, so these entries are display-only.
                    relations.posts.forEach { p -> PostRow(p) }
                }
            }
        }
    }
}

// Product, case and solution rows of the advisor detail list.
@Composable
internal fun ProductRow(product: AdvisorProduct, onClick: () -> Unit) {
    // The whole row is the tap target; clickable comes before padding so the padding is tappable
    // too.
    Row(
        Modifier.fillMaxWidth().clickable { onClick() }.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed 86 by 62 dp thumbnail with placeholder text when there is no cover.
        RemoteImage(
            product.cover,
            modifier = Modifier.size(width = 86.dp, height = 62.dp).clip(RoundedCornerShape(Radius.xs)),
            contentDescription = product.name,
            placeholder = "无图",
        )
        // Gap between thumbnail and text.
        Spacer(Modifier.width(Space.sm))
        // Weight 1 lets the text column shrink and ellipsize before the trailing label is
        // squeezed.
        Column(Modifier.weight(1f)) {
            // Product name capped at one line.
            Text(
                product.name,
                color = Brand.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Blank intro removes both the text and its spacer.
            if (product.intro.isNotBlank()) {
                // Small gap under the name.
                Spacer(Modifier.height(2.dp))
                // Intro capped at two lines.
                Text(
                    product.intro,
                    color = Brand.ink3,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Price line only when priceText is non-blank, styled red and bold.
            if (product.priceText.isNotBlank()) {
                // Gap above the price.
                Spacer(Modifier.height(3.dp))
                // Price shown as given, without formatting.
                Text(product.priceText, color = Brand.red, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        // Gap before the trailing label.
        Spacer(Modifier.width(Space.sm))
        // The plugin flag only changes the label wording; the click still goes to onClick either
        // way.
        Text(if (product.plugin) "打开应用 →" else "打开产品 →", color = Brand.blue, fontSize = 11.5.sp)
    }
}

/**
 * Case row: the shared content row with a "see case" label.
 */
@Composable
private fun CaseRow(hit: CaseHit, onClick: () -> Unit) {
    // The only difference from SolutionRow is the trailing label text.
    ContentRow(hit.cover, hit.name, hit.intro, "看案例 →", onClick)
}

/**
 * Solution row: the shared content row with a "see solution" label.
 */
@Composable
private fun SolutionRow(hit: SolutionHit, onClick: () -> Unit) {
    // Same cover, name and intro fields as CaseRow.
    ContentRow(hit.cover, hit.name, hit.intro, "看方案 →", onClick)
}

// Clickable row: cover image, title with optional summary, and a trailing date.
@Composable
private fun ContentRow(
    cover: String?,
    title: String,
    summary: String,
    date: String,
    onClick: () -> Unit,
) {
    // Both callers in this file pass an arrow label into date, so the trailing text acts as the
    // row's action hint.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // cover may be null, and the placeholder text covers that case.
        RemoteImage(
            url = cover,
            contentDescription = title,
            modifier = Modifier
                .size(width = 74.dp, height = 56.dp)
                .clip(RoundedCornerShape(Radius.xs)),
            placeholder = "无图",
        )
        // Gap between thumbnail and text.
        Spacer(Modifier.width(Space.sm))
        // Weight 1 keeps the trailing text visible by letting the title and summary ellipsize.
        Column(Modifier.weight(1f)) {
            // Title capped at one line.
            Text(
                title,
                color = Brand.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Blank summary removes both the text and its spacer.
            if (summary.isNotBlank()) {
                // Small gap under the title.
                Spacer(Modifier.height(2.dp))
                // Summary capped at two lines.
                Text(
                    summary,
                    color = Brand.ink3,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
        // Gap before the trailing label.
        Spacer(Modifier.width(Space.sm))
        // Drawn in the link colour, matching the product rows' trailing label.
        Text(
            date,
            color = Brand.blue,
            fontSize = 11.5.sp,
        )
    }
}

// Post entry: title with optional date on one line, optional summary below.
@Composable
private fun PostRow(post: AdvisorPost) {
    // Display-only entry: no clickable modifier, only vertical padding.
    Column(Modifier.padding(vertical = 6.dp)) {
        // Title and date share one line.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 on the title lets the date keep its natural width at the end while a long
            // title ellipsizes.
            Text(
                post.displayTitle,
                color = Brand.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
                maxLines = 1,
            )
            // Blank date removes both the spacer and the text.
            if (post.date.isNotBlank()) {
                // Gap between title and date.
                Spacer(Modifier.width(Space.sm))
                // Date shown as the raw string, in small dim text.
                Text(post.date, color = Brand.ink3, fontSize = 10.5.sp)
            }
        }
        // Summary line below the title row, only when non-blank.
        if (post.summary.isNotBlank()) {
            // Small gap under the title row.
            Spacer(Modifier.height(2.dp))
            // Summary capped at two lines.
            Text(
                post.summary,
                color = Brand.ink3,
                fontSize = 11.sp,
                lineHeight = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}

// Card row for another advisor: avatar, name, and title/company line.
@Composable
internal fun OtherAdvisorRow(advisor: Advisor, onClick: () -> Unit) {
    // Bottom padding on each card spaces the stacked list, including a gap after the last card.
    CyCard(Modifier
        .fillMaxWidth()
        .padding(bottom = Space.sm), onClick = onClick) {
        // Inner padding for the card content, vertically centred.
        Row(Modifier.padding(Space.md), verticalAlignment = Alignment.CenterVertically) {
            // Smaller avatar than the hero's.
            Avatar(advisor, size = 42.dp, fontSize = 16.sp)
            // Gap between avatar and text.
            Spacer(Modifier.width(Space.md))
            // Weight 1 keeps the trailing link visible by ellipsizing the text.
            Column(Modifier.weight(1f)) {
                // Name capped at one line.
                Text(advisor.name, color = Brand.ink, fontSize = 13.5.sp, fontWeight = FontWeight.Medium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Minimal gap under the name.
                Spacer(Modifier.height(1.dp))
                // Blank zhiwei falls back to a generic title and gongsi is appended after a dot,
                // e.g. zhiwei "" with gongsi "X" gives "服务顾问 · X".
                Text(advisor.zhiwei.ifBlank { "服务顾问" } + (if (advisor.gongsi.isNotBlank()) " · " + advisor.gongsi else ""),
                    color = Brand.ink3, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Static hint; the tap itself is handled by the card's onClick.
            Text("看简介 →", color = Brand.blue, fontSize = 12.sp)
        }
    }
}
