package com.example.bondvpn

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import com.example.bondvpn.home.HomeRun
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: `mvn -q test -Dtest=AppStart`. Starts the backend stand-in and the app as Android starts it
 * (launcher SplashActivity, then the MainActivity it hands off to), prints the home screen's texts and [buttons],
 * and saves it to target/start-home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-hdpi")
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        TestHost.startOs()
        println("Backend stand-in: ${TestHost.backend.baseUrl()}")
        val screen = HomeRun.launch().get().window.decorView
        compose.waitShown(" мс")
        compose.onRoot().fetchSemanticsNode().lines().forEach(::println)
        // compose's captureToImage waits for a frame commit that Robolectric never reports: the window is drawn instead.
        val image = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888).also { screen.draw(Canvas(it)) }
        val png = File("target/start-home.png").apply { parentFile.mkdirs() }
        png.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }

    private fun SemanticsNode.lines(): List<String> {
        val text = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text.trim().replace('\n', ' ') }
        val own = text?.let { if (config.getOrNull(SemanticsProperties.Role) == Role.Button) "[$it]" else it }
        return listOfNotNull(own) + children.flatMap { it.lines() }
    }
}
