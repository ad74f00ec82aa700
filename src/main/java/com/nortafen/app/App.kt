package com.nortafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.rememberNavController
import com.nortafen.app.data.ConsentStore
import com.nortafen.app.data.OnboardingStore
import com.nortafen.app.platform.ToastCenter
import com.nortafen.app.ui.AppNav
import com.nortafen.app.ui.UpdateCenter
import com.nortafen.app.ui.UpdateHost
import com.nortafen.app.ui.onboarding.OnboardingScreen
import com.nortafen.app.ui.screens.ConsentGate
import com.nortafen.app.ui.theme.CyTheme
import kotlinx.coroutines.delay

/** 当前法律文本版本；用户同意过的版本低于它时重新弹出同意门禁。 */
internal const val LEGAL_VERSION = 1

/**
 * 应用根：隐私同意门禁 → 首次引导 → 主导航（带更新弹窗），全局 Toast 盖在最上层。
 */
@Composable
fun App() {
    CyTheme {
        var agreed by remember { mutableStateOf(ConsentStore.hasAgreed(LEGAL_VERSION)) }
        var onboarded by remember { mutableStateOf(OnboardingStore.isDone()) }
        Box(Modifier.fillMaxSize()) {
            when {
                !agreed -> ConsentGate(onAgreed = {
                    ConsentStore.agree(LEGAL_VERSION)
                    agreed = true
                })
                !onboarded -> OnboardingScreen(onFinish = {
                    OnboardingStore.markDone()
                    onboarded = true
                })
                else -> {
                    AppNav(rememberNavController())
                    // 冷启动自动检查更新（UpdateThrottle 节流）。
                    LaunchedEffect(Unit) { UpdateCenter.check() }
                    UpdateHost()
                }
            }
            ToastCenter.current?.let { message ->
                LaunchedEffect(message) {
                    delay(2_000)
                    ToastCenter.clear()
                }
                Text(
                    message,
                    color = Color.White,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 96.dp)
                        .background(Color(0xCC000000), RoundedCornerShape(8.dp))
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                )
            }
        }
    }
}
