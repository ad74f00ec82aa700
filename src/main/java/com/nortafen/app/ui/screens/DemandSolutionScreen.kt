/*
 * Fetches one demand's solution document and shows it read-only as rich text. Three remembered
 * states drive it: `solution` holds the fetched document, `loading` picks the spinner, and `tick`
 * is a retry counter. The effect is keyed on `demandId` and `tick`, so a new id or a retry tap
 * reruns the fetch. The body then shows a spinner, the retry box, or the scrollable document.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.ui.components.CyTopBar
import com.nortafen.app.ui.components.DetailSection
import com.nortafen.app.ui.components.ErrorBox
import com.nortafen.app.ui.components.LoadingBox
import com.nortafen.app.ui.components.RichTextBlock
import com.nortafen.app.ui.theme.diffuseBackground

/** 需求的完整 AI 解决方案：按方案原始版式（HTML 与表格）只读查看。 */
@Composable
fun DemandSolutionScreen(demandId: Long, onBack: () -> Unit) {
    var solution by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Its value is never shown; it exists only as an effect key, so `tick++` from the retry box
    // restarts the fetch.
    var tick by remember { mutableStateOf(0) }

    // fetchDemandSolution gives null both on failure and when there is no solution, so both end
    // in the same retry box.
    LaunchedEffect(demandId, tick) {
        // Set to true before each fetch so that a retry shows the spinner again instead of leaving
        // the old error box on screen.
        loading = true
        solution = NortafenApi.fetchDemandSolution(demandId)
        loading = false
    }

    Column(Modifier.fillMaxSize().diffuseBackground()) {
        CyTopBar("AI 解决方案", onBack)
        Box(Modifier.fillMaxSize()) {
            // Copied to a local val because a delegated `var` cannot be smart-cast; this lets the
            // else branch pass a non-null String.
            val doc = solution
            when {
                loading -> LoadingBox("正在读取方案…")
                doc == null -> ErrorBox("没有读到方案（可能还未生成，或仅需求发布人可见）") { tick++ }
                else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
                    DetailSection { RichTextBlock(doc, Modifier.fillMaxWidth()) }
                }
            }
        }
    }
}
