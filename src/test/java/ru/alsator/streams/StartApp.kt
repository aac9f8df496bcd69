/*
 * Starts the app through AppHost, waits until the home feed shows its live marker, prints the
 * composed semantics tree as an indented outline and draws the activity's decor view into a PNG.
 * The steps run in that order because the outline and the picture are only useful once the feed
 * has loaded and its transitions have had time to settle.
 */
package ru.alsator.streams

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): MainActivity on the stand-in's home feed. Prints what the screen
 * shows and saves it to app/target/start-screen.png. Not part of the test suite (its name does not
 * end in Test): Robolectric's native graphics, which the screenshot needs, exist for x86_64 Linux.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    /**
     * An empty rule: it attaches to whatever activity AppHost launches and does not start one
     * itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() = AppHost().use { host ->
        compose.waitUntil(20_000) { compose.onAllNodesWithText("В ЭФИРЕ", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Lets a second of composition time pass so that running animations finish before the tree
        // is read.
        compose.mainClock.advanceTimeBy(1_000)
        val roots = compose.onAllNodes(isRoot())
        roots.fetchSemanticsNodes().forEach { show(it, "") }
        val file = File("target/start-screen.png")
        host.app.onActivity { activity ->
            val view = activity.window.decorView
            // Sized from the decor view after layout, so the picture matches what was laid out at
            // the configured screen size.
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(shot))
            file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("screenshot: ${file.absolutePath}")
    }

    /**
     * Prints a node only when it has text or a content description, joining all of them with " | "
     * on one line.
     */
    private fun show(node: SemanticsNode, indent: String) {
        val words = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
        if (words.isNotEmpty()) println(indent + words.joinToString(" | "))
        // Children are indented one more step only under a node that printed something, so wrapper
        // nodes add no indentation.
        node.children.forEach { show(it, if (words.isEmpty()) indent else "$indent  ") }
    }
}
