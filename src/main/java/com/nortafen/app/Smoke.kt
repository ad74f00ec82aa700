package com.nortafen.app

// 端到端工具链冒烟。
const val SHARED_TOOLCHAIN_SMOKE = "ok"
