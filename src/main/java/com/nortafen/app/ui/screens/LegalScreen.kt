/*
 * Renders a legal or info document as a full screen: a fixed top bar showing the document's title
 * and back action, above a scrolling body. LegalBody turns the body text into styled lines with a
 * small markdown-like parser. It splits the text on newlines, trims each line and picks a style by
 * prefix: blank lines become gaps, "## " lines become headings, "- " lines become bullets, and all
 * other lines become paragraphs. Bold and code markers are removed, not styled.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.theme.Brand
import com.nortafen.app.ui.theme.diffuseBackground

/**
 * In-app legal/info page — markdown 简化渲染 (`##` 节标题 / `-` 要点 / 其余段落)。
 */
@Composable
fun LegalScreen(doc: LegalDoc, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().diffuseBackground()) {
        CyTopBar(title = doc.title, onBack = onBack)
        // Only this box scrolls, so the top bar above it stays in place while long text moves.
        Box(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(Modifier.fillMaxWidth()) {
                LegalBody(doc.body)
                // This gap sits after the last line so the end of the text is not flush with the
                // bottom of the scroll area.
                Spacer(Modifier.height(28.dp))
            }
        }
    }
}

@Composable
fun LegalBody(text: String) {
    Column(Modifier.fillMaxWidth()) {
        // A "\r" left by CRLF line endings is removed by the trim below, so Windows-style text
        // parses the same way.
        text.split("\n").forEach { raw ->
            val line = raw.trim()
            when {
                // Each blank line adds 9 dp, so two blank lines in a row give an 18 dp gap.
                line.isEmpty() -> Spacer(Modifier.height(9.dp))
                // The prefix must include the space, so "##Title" and "### Sub" do not match here
                // and are rendered as plain paragraphs with their hashes kept.
                line.startsWith("## ") -> {
                    Spacer(Modifier.height(6.dp))
                    Text(clean(line.removePrefix("## ")), color = Brand.blue, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(3.dp))
                }
                line.startsWith("- ") -> Row(Modifier.padding(bottom = 5.dp)) {
                    // The fixed 12 dp width of the dot column keeps the bullet text lined up with
                    // the text of the other bullets.
                    Text("·", color = Brand.ink3, fontSize = 13.5.sp, modifier = Modifier.width(12.dp))
                    Text(clean(line.removePrefix("- ")), color = Brand.ink2, fontSize = 13.5.sp, lineHeight = 22.sp)
                }
                else -> Text(clean(line), color = Brand.ink2, fontSize = 13.5.sp, lineHeight = 22.sp).also { Spacer(Modifier.height(2.dp)) }
            }
        }
    }
}

/** 去掉 `**` 与 `` ` `` 标记。 */
private fun clean(s: String) = s.replace("**", "").replace("`", "")
