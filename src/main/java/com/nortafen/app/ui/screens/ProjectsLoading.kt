/*
 * Starts the project fetch and the default-profile check concurrently in the caller's scope, then
 * writes each result into its state as it is awaited.
 */
package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState

import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.Project

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** 并发拉取项目列表与是否已有默认资料（失败时视为否） */
internal suspend fun CoroutineScope.loadProjects(
    allProjects: MutableState<List<Project>?>,
    verified: MutableState<Boolean>,
) {
    val projectsJob = async { NortafenApi.fetchMyProjectsViaMember() }
    // A failing profile check becomes false. A failing project fetch is not caught: the await
    // below throws and verified is never set.
    val verifiedJob = async { runCatching { NortafenApi.hasDefaultProfile() }.getOrDefault(false) }
    allProjects.value = projectsJob.await()
    // allProjects is assigned before this await, so the project list can show before the verified
    // flag changes.
    verified.value = verifiedJob.await()
}
