/*
 * Captures the first screen for inspection and asserts nothing. It waits until composition is idle
 * and prints the text of every semantics node to standard output. It then draws the window's decor
 * view into a bitmap of the same size and writes that bitmap as a PNG.
 */
package com.lanvotro.competition

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.SemanticsMatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts the app: MainActivity under Robolectric, prints the first screen's text and saves target/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForIdle()
        // The always-true matcher selects every node, so all text in the tree is printed, not only
        // a chosen part.
        rule.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes().forEach { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${file.absolutePath}")
    }
}
