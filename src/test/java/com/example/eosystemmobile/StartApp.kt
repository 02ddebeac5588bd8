package com.example.eosystemmobile

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command, not a test: MainActivity as the launcher starts it, against the stand-in
 * server; prints the texts on the screen and writes target/start-screen.png. `-Dclient=N` starts it
 * paired as that client.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp : AppTestBase() {

    /**
     * Texts are gathered depth-first. Empty editable fields are skipped by ifEmpty.
     */
    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.ifEmpty { null }) +
            node.children.flatMap { texts(it) }

    @Test
    fun start() {
        // A missing or non-numeric client property gives null, which launches unpaired.
        launch(System.getProperty("client")?.toIntOrNull())
        // The fixed wait gives the server replies time to arrive. waitForIdle only waits for
        // Compose to settle.
        Thread.sleep(2000)
        compose.waitForIdle()
        // The unmerged tree reports each text node separately instead of combining a card's texts.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { texts(it) }.forEach { println("screen: $it") }

        val view = activity().window.decorView
        // NATIVE graphics mode makes draw produce real pixels. The size comes from the laid-out
        // decor view.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // This is relative to the working directory, and it fails if target does not exist.
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start-screen.png")
    }
}
