package com.example.bondvpn.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import com.example.bondvpn.TestHost
import com.example.bondvpn.waitShown
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The TV start: `mvn -q test -Dtest=TvStart`. Starts the backend stand-in and TvMainActivity as Android TV's launcher
 * starts it (its LEANBACK_LAUNCHER entry, a 1080p television), prints the screen's texts and [buttons], and saves it
 * to target/tv-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = TV)
class TvStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        TestHost.startOs()
        println("Backend stand-in: ${TestHost.backend.baseUrl()}")
        val tv = launchTv()
        compose.waitShown("Нидерланды · Free")
        compose.onRoot().fetchSemanticsNode().lines().forEach(::println)
        val png = File("target/tv-start.png").apply { parentFile.mkdirs() }
        // compose's captureToImage waits for a redraw Robolectric never runs (robolectric#8071): the window is drawn directly.
        val screen = tv.get().window.decorView
        val image = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888).also { screen.draw(Canvas(it)) }
        png.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
        tv.pause().stop().destroy()
    }

    private fun SemanticsNode.lines(): List<String> {
        val text = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text.trim() }
        val own = text?.let { if (config.getOrNull(SemanticsProperties.Role) == Role.Button) "[$it]" else it }
        return listOfNotNull(own) + children.flatMap { it.lines() }
    }
}
