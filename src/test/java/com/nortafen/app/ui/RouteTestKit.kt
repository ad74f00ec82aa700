package com.nortafen.app.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.nortafen.app.LEGAL_VERSION
import com.nortafen.app.MainActivity
import com.nortafen.app.data.ConsentStore
import com.nortafen.app.data.NortafenApi
import com.nortafen.app.data.OnboardingStore
import com.nortafen.app.data.Session
import com.nortafen.app.data.UpdateThrottle
import com.nortafen.app.platform.DeepLinks
import com.nortafen.app.platform.TestKeyStore
import com.nortafen.app.platform.freshPlatform
import com.nortafen.app.ui.theme.CyTheme
import com.nortafen.backend.Backend
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/**
 * Base of the screen tests: the backend stand-in runs in-process with its seed data, the app's
 * platform is re-initialised for each test's Application, and no one is logged in.
 */
@RunWith(RobolectricTestRunner::class)
abstract class RouteTest {
    // Effects run on the main thread as in the app: with the default (unconfined test) context a
    // coroutine that awaited a network call resumed on the I/O thread and navigated from there.
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    @get:Rule
    val rule: ComposeTestRule = createEmptyComposeRule(kotlinx.coroutines.Dispatchers.Main)

    @Before
    fun startApp() {
        Backend.start()
        Backend.reset()
        freshPlatform()
        TestKeyStore.install()
        Session.clear()
        // A link an earlier test left unconsumed, and the daily update check, stay out of this one.
        DeepLinks.consume()
        UpdateThrottle.markChecked()
    }

    /**
     * Starts the app (by default as a returning user: terms agreed, tour seen): MainActivity, with
     * [link] as the launch intent's data.
     */
    fun open(link: String? = null, returning: Boolean = true): ActivityController<MainActivity> {
        if (returning) {
            ConsentStore.agree(LEGAL_VERSION)
            OnboardingStore.markDone()
        }
        return Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, link?.let(Uri::parse))).setup()
    }

    /** Logs the seed's demo account in through the app's own login call. */
    fun loginDemo() = runBlocking {
        val demo = Backend.store.demo
        val (token, account) = NortafenApi.loginWithPassword(demo.getString("phone"), demo.getString("password"), isPhone = true)
        Session.save(token, account)
    }

    /** Composes one route of a NavHost (its path arguments typed as ids, Long, as AppNav types them) and navigates to [route]. */
    fun showRoute(
        pattern: String,
        route: String,
        content: @Composable AnimatedContentScope.(NavHostController, NavBackStackEntry) -> Unit,
    ) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            CyTheme {
                val nav = rememberNavController()
                NavHost(nav, startDestination = "kit-start") {
                    composable("kit-start") {}
                    composable(pattern, arguments = argumentsOf(pattern)) { content(nav, it) }
                }
                LaunchedEffect(Unit) { nav.navigate(route) }
            }
        }
    }

    /** Waits until a node shows [text] (or, with [substring], contains it). */
    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 8000) {
        rule.waitUntil(timeoutMs) {
            rule.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    private fun argumentsOf(pattern: String) =
        Regex("\\{(\\w+)\\}").findAll(pattern).map { navArgument(it.groupValues[1]) { type = NavType.LongType } }.toList()
}
