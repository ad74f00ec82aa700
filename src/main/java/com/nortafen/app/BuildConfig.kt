package com.nortafen.app

/** The build's generated configuration: the values the sliced task-attachment upload reads. */
object BuildConfig {
    const val NORTAFEN_AI_API_BASE = "https://ai-api.nortafen.example"
    const val NORTAFEN_SCHEMA_ID = "nortafen"
}
