/*
 * Speaks reply text through the device's text-to-speech engine, which ensure creates lazily and
 * the singleton keeps. Initialization finishes asynchronously: the init listener sets ready or
 * initFailed and then selects a Chinese voice, so a speak call made just after creation usually
 * only shows a retry toast. A failed engine is shut down on the next speak, so the call after that
 * builds a new one.
 */
package com.nortafen.app.platform

import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * 播报 AI 回复：用系统里装着的文本转语音引擎。
 *
 *  - 先解析系统里的 TTS 引擎包名，显式指定它（没有就退回系统默认引擎）；
 *  - 以初始化回调里的 `status` 为准：0 = 引擎已就绪；没好就提示重试。
 * 播报前再设一次语速/语言。
 */
object Speech {

    /**
     * Shared between the init listener and the public methods; speak clears initFailed after it
     * drops a failed engine.
     */
    private var engine: TextToSpeech? = null
    private var ready = false
    private var langOk = false
    private var lastError = ""
    private var initFailed = false

    /** 系统里装着的 TTS 引擎包名（去重）。 */
    private fun enginePackages(ctx: Context): List<String> = runCatching {
        // Lists the services that answer the TTS service intent. Any exception gives an empty
        // list, which sends ensure to the default-engine constructor.
        ctx.packageManager.queryIntentServices(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0)
            .mapNotNull { it.serviceInfo?.packageName }
            .distinct()
    }.getOrDefault(emptyList())

    private fun ensure(): TextToSpeech? {
        engine?.let { return it }
        // If reading the app context throws or returns null, no engine is built and null is
        // returned.
        val ctx = runCatching { AndroidPlatform.appContext }.getOrNull() ?: return null
        return runCatching {
            val listener = TextToSpeech.OnInitListener { status ->
                ready = (status == TextToSpeech.SUCCESS)
                initFailed = !ready
                if (ready) applyChinese() else lastError = "语音引擎初始化失败（code=$status）"
            }
            // 显式指定系统里的引擎（空 → 退回系统默认引擎）。
            val explicitPkg = enginePackages(ctx).firstOrNull()
            // Uses the first package found. With none, lastError records this and the default
            // engine is used.
            val tts = if (explicitPkg != null) TextToSpeech(ctx, listener, explicitPkg) else {
                lastError = "系统未安装语音引擎"
                TextToSpeech(ctx, listener)
            }
            engine = tts
            tts
        }.getOrNull()
    }

    /** 设中文语言（先 zh-CN，不行再退回 zh）。 */
    private fun applyChinese() {
        val tts = engine ?: return
        val c1 = runCatching { tts.setLanguage(Locale.SIMPLIFIED_CHINESE) }.getOrDefault(TextToSpeech.LANG_NOT_SUPPORTED)
        // Any of the three "available" results counts. Missing data, not supported or an exception
        // leaves langOk false and triggers the plain zh attempt.
        langOk = c1 == TextToSpeech.LANG_COUNTRY_AVAILABLE || c1 == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE || c1 == TextToSpeech.LANG_AVAILABLE
        if (!langOk) {
            val c2 = runCatching { tts.setLanguage(Locale.CHINESE) }.getOrDefault(TextToSpeech.LANG_NOT_SUPPORTED)
            langOk = c2 == TextToSpeech.LANG_COUNTRY_AVAILABLE || c2 == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE || c2 == TextToSpeech.LANG_AVAILABLE
        }
        if (!langOk) lastError = "手机缺少中文语音数据"
        runCatching { tts.setSpeechRate(0.95f) }
    }

    /** 引擎是否可用（已就绪 + 已指定中文）。 */
    fun available(): Boolean {
        ensure()
        if (ready) applyChinese()
        return ready && langOk
    }

    fun speak(text: String) {
        val clean = text.trim()
        if (clean.isEmpty()) return
        val tts = engine ?: ensure()
        if (tts == null) {
            SystemUi.toast("语音引擎不可用：$lastError")
            return
        }
        // If init failed, the engine is shut down and cleared so the next call rebuilds it.
        // Otherwise init is still pending and the user is asked to tap again.
        if (!ready) {
            if (initFailed) {
                SystemUi.toast("语音引擎不可用：$lastError")
                runCatching { tts.shutdown() }
                engine = null
                initFailed = false
                return
            }
            SystemUi.toast("语音引擎还没起来，请再点一次")
            lastError = ""
            return
        }
        if (!langOk) applyChinese()
        if (!langOk) {
            SystemUi.toast("手机缺少中文语音数据，请在 系统设置 → 文字转语音 里安装")
            return
        }
        runCatching { tts.setSpeechRate(0.95f) }
        runCatching { tts.stop() }
        // QUEUE_FLUSH with a fixed utterance id replaces anything still queued. An exception
        // counts as ERROR, so it reaches the failure toast.
        val r = runCatching { tts.speak(clean, TextToSpeech.QUEUE_FLUSH, null, "ai-reply") }
            .getOrDefault(TextToSpeech.ERROR)
        if (r != TextToSpeech.SUCCESS) SystemUi.toast("播报失败（code=$r），可尝试在系统设置里切换语音引擎")
    }

    fun stop() {
        runCatching { engine?.stop() }
    }
}
