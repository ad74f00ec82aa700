package com.nortafen.app

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.core.view.drawToBitmap
import com.nortafen.app.platform.TestKeyStore
import com.nortafen.backend.Backend
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here: Robolectric is the Android host. Starts the backend stand-in in-process,
 * installs the key-store stand-in (Robolectric has no AndroidKeyStore), launches MainActivity as a
 * new task, as Android opens a link from outside the app (with the nortafen:// link of
 * -Dnortafen.link as its data), lets the UI settle, saves target/start.png and prints the texts on
 * screen. With a link the run first agrees to the privacy terms and skips the tour, as a user
 * would; without one it shows what a new user sees first.
 */
fun main() {
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class StartApp {
    // Effects run on the main thread as in the app (the default test context resumes a coroutine
    // on the thread of the network call it awaited).
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(kotlinx.coroutines.Dispatchers.Main)

    @Test
    fun start() {
        Backend.start()
        TestKeyStore.install()
        val link = System.getProperty("nortafen.link")?.takeIf { it.isNotBlank() }
        val intent = Intent(Intent.ACTION_VIEW, link?.let(Uri::parse))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        if (link != null) {
            tap("同意并继续")
            tap("跳过")
        }
        repeat(40) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
        rule.waitForIdle()
        val png = File("target/start.png").apply { parentFile.mkdirs() }
        png.outputStream().use { activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${png.absolutePath}")
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().forEach { node -> println(node.config[SemanticsProperties.Text].joinToString(" ")) }
    }

    private fun tap(text: String) {
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText(text)).onFirst().performClick()
        rule.waitForIdle()
    }
}
