package com.nortafen.app.ui.screens

import androidx.compose.runtime.MutableState
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.WsTask

// 任务详情页状态的读写（各 *TaskEffect / addCommentEffect 经这些函数改页面状态）。

internal fun getRetry(retry: MutableState<Int>): Int = retry.value

internal fun setRetry(retry: MutableState<Int>, value: Int) { retry.value = value }

internal fun setActErr(actErr: MutableState<String>, value: String) { actErr.value = value }

internal fun setUpdating(updating: MutableState<Boolean>, value: Boolean) { updating.value = value }

internal fun setEditing(editing: MutableState<Boolean>, value: Boolean) { editing.value = value }

internal fun setEditTask(editTask: MutableState<WsTask?>, value: WsTask?) { editTask.value = value }

internal fun setCommentFor(commentFor: MutableState<WsTask?>, value: WsTask?) { commentFor.value = value }

internal fun getFullTask(taskState: MutableState<NortafenApi.TaskFull?>): NortafenApi.TaskFull? = taskState.value
