/*
 * Starts the app against VaskBackendStandIn so it can be inspected by hand. The test starts the
 * backend with an invite code, points the app at it through launchApp and waits for Compose to go
 * idle. It then prints every text on the first screen and writes a PNG of the window. The
 * companion helpers are shared with other tests: launchApp installs the keystore and HTTP patches
 * before it saves the backend and launches the activity; open waits for a clickable label and taps
 * it; screenTexts walks a semantics tree.
 */
package com.lorranex.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorranex.android.data.VaskLocalDataStoreTest
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.useBackend
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.backend.VaskBackendStandIn
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.platform.HttpPatchStandIn

/**
 * The start (README): the stand-in backend on a loopback port with the first invite code, the app's
 * Backend environment set to Custom at that address, then MainActivity under Robolectric, as Android
 * would start it. Prints the texts of the first screen and writes its screenshot.
 * Run with `mvn -B test -Dtest=VaskStart`; -Dvask.invite and -Dvask.screenshot change the defaults.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VaskStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val invite = System.getProperty("vask.invite", "WELCOME-INVITE-1")
        val screenshot = File(System.getProperty("vask.screenshot", "target/vask-start.png"))
        // Port 0 lets the system pick a free port; the port that start returns is the one the base
        // URL uses.
        val port = VaskBackendStandIn().start(0, invite)
        println("Stand-in backend on http://127.0.0.1:$port, first invite code $invite")
        val app = launchApp(ApplicationProvider.getApplicationContext(), "http://127.0.0.1:$port")
        compose.waitForIdle()
        println("First screen:")
        // The unmerged tree is read so that texts nested inside merged nodes, such as button
        // labels, are listed one by one.
        screenTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        // The folder is created first, because outputStream fails when the parent directory is
        // missing.
        screenshot.absoluteFile.parentFile.mkdirs()
        app.onActivity { activity ->
            val view = activity.window.decorView
            // ARGB_8888 at the decor view's size captures the whole window in full colour; PNG is
            // lossless, so the quality of 100 has no effect.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: ${screenshot.absolutePath}")
    }

    companion object {
        /**
         * Saves the Backend environment as the app's own screen does (Custom, at [baseUrl]) and
         * launches MainActivity; the device keystore is the stand-in's.
         */
        fun launchApp(context: Context, baseUrl: String): ActivityScenario<MainActivity> {
            AndroidKeyStoreStandIn.install()
            HttpPatchStandIn.install()
            useBackend(context, baseUrl)
            return ActivityScenario.launch(MainActivity::class.java)
        }

        /** Taps the control labelled [label] once the app shows it. */
        fun ComposeTestRule.open(label: Int) {
            // The label is a string resource id resolved through the application context;
            // requiring a click action means plain text with the same words is never tapped.
            val control = hasClickAction() and hasText(ApplicationProvider.getApplicationContext<Context>().getString(label))
            // The helper waits for the control to appear, because performClick fails while no node
            // matches.
            VaskLocalDataStoreTest.waitUntil { onAllNodes(control).fetchSemanticsNodes().isNotEmpty() }
            onNode(control).performClick()
        }

        /** The texts a screen shows, in layout order. */
        fun screenTexts(node: SemanticsNode): List<String> =
            (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text))
                .filter { it.isNotBlank() } + node.children.flatMap { screenTexts(it) }
    }
}
