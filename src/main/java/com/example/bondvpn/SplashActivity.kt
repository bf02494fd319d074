/*
 * Shows the system splash, then a layout whose three dots pulse in turn while a second coroutine
 * waits SPLASH_DELAY_MS. That coroutine then stops the dot loop, opens MainActivity with the
 * launch intent's details and closes the splash with a fade. Both coroutines run in
 * lifecycleScope, and loadingJob is the handle they share with onDestroy.
 */
package com.example.bondvpn

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : ComponentActivity() {
    private var loadingJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen runs before super.onCreate, as the splashscreen library requires, so
        // the splash theme is applied before this activity sets its own content.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val loadingDots = listOf<View>(
            findViewById<View>(R.id.dot1),
            findViewById<View>(R.id.dot2),
            findViewById<View>(R.id.dot3)
        )

        // Highlights one dot at a time until the job is cancelled.
        loadingJob = lifecycleScope.launch {
            var activeIndex = 0
            while (true) {
                loadingDots.forEachIndexed { index, dot ->
                    val active = index == activeIndex
                    // Every dot is animated on each step over 160 ms, which is shorter than the
                    // 180 ms step, so each fade finishes before the next step begins.
                    dot.animate()
                        .alpha(if (active) 1f else 0.28f)
                        .scaleX(if (active) 1.22f else 0.92f)
                        .scaleY(if (active) 1.22f else 0.92f)
                        .setDuration(160)
                        .start()
                }
                // The index wraps around, so with three dots it goes 0, 1, 2, 0 and the highlight
                // moves one dot per step.
                activeIndex = (activeIndex + 1) % loadingDots.size
                delay(DOT_ANIMATION_STEP_MS)
            }
        }

        lifecycleScope.launch {
            delay(SPLASH_DELAY_MS)
            loadingJob?.cancel()
            // Forward the launch intent's action, data and extras to the main screen.
            val mainActivityIntent = Intent(this@SplashActivity, MainActivity::class.java).apply {
                action = intent?.action
                data = intent?.data
                intent?.extras?.let { putExtras(it) }
            }
            startActivity(mainActivityIntent)
            // finish takes the splash off the back stack, so Back from MainActivity does not
            // return here. The transition call that follows sets the fade for this switch.
            finish()
            @Suppress("DEPRECATION")
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    override fun onDestroy() {
        loadingJob?.cancel()
        super.onDestroy()
    }

    companion object {
        private const val SPLASH_DELAY_MS = 0L
        private const val DOT_ANIMATION_STEP_MS = 180L
    }
}
