/*
 * Packages a set of chat-screen state holders, a coroutine scope, an enabled flag and two reload
 * callbacks as a one-argument function object. Each call passes all of them, in constructor order,
 * plus the caller's list scope to aiChatLazyListContent.
 */
package com.nortafen.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Fields are only stored and forwarded, so any field added here must also be added to the call in
 * invoke.
 */
class AiChatLazyListContent(
    private val enabled: Boolean,
    private val thinking: MutableState<Any?>,
    private val scope: CoroutineScope,
    private val snackbarHostState: MutableState<Any?>,
    private val messages: MutableState<Any?>,
    private val sessions: MutableState<Any?>,
    private val currentSessionId: MutableState<Any?>,
    private val errorMessage: MutableState<Any?>,
    private val isSending: MutableState<Any?>,
    private val input: MutableState<Any?>,
    private val actionLog: MutableState<Any?>,
    private val remoteService: MutableState<Any?>,
    private val playbackService: MutableState<Any?>,
    private val reloadSessions: (Any?) -> Any?,
    private val reloadMessages: (Any?) -> Any?,
    private val pendingScrollId: MutableState<Any?>,
    private val macroRunning: MutableState<Any?>,
    private val macroProgress: MutableState<Any?>,
    ) : (Any?) -> Any? {
    /**
     * The argument is cast to LazyListScope, so a null or any other type throws ClassCastException
     * before aiChatLazyListContent runs.
     */
    override fun invoke(lazyListScope: Any?) = aiChatLazyListContent(
                    enabled, thinking, scope, snackbarHostState, messages, sessions, currentSessionId, errorMessage, isSending, input, actionLog, remoteService, playbackService, reloadSessions, reloadMessages, pendingScrollId, macroRunning, macroProgress, lazyListScope as LazyListScope,
                )
}
