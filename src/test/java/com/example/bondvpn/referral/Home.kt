package com.example.bondvpn.referral

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.bondvpn.MainActivity
import com.example.bondvpn.TestHost
import com.example.bondvpn.data.repository.BondRepository
import com.example.bondvpn.data.storage.TokenStorage
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/**
 * Compose applies state written outside composition from one coroutine per process on AndroidUiDispatcher.Main; once
 * Robolectric's per-test looper reset drops its pending dispatch it never runs again, the global snapshot keeps
 * pending changes and Compose never gets idle in later tests. This applies them from the main looper instead.
 */
private val snapshotWritesApplied by lazy {
    Snapshot.registerGlobalWriteObserver { Handler(Looper.getMainLooper()).post { Snapshot.sendApplyNotifications() } }
}

/** A new installation (TestHost.startOs), signed in with [accountToken] (an account of backend-data.json) or a guest. */
internal fun freshApp(accountToken: String? = null): BondRepository {
    TestHost.startOs()
    snapshotWritesApplied
    val context = RuntimeEnvironment.getApplication()
    return BondRepository(context, TokenStorage(context), false).also { if (accountToken != null) onIo { it.authenticate(accountToken) } }
}

/** Runs [block] off the main thread while the main looper keeps running (DataStore edits may need it). */
@OptIn(DelicateCoroutinesApi::class)
internal fun <T> onIo(block: suspend () -> T): T {
    val job = GlobalScope.async(Dispatchers.IO) { block() }
    TestHost.waitFor { job.isCompleted }
    return runBlocking { job.await() }
}

private val launched = mutableListOf<ActivityController<MainActivity>>()

/** MainActivity started by [intent]; [closeApp] ends it. */
internal fun launch(intent: Intent): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched += it }

/** MainActivity as the launcher starts it, once home has loaded. */
internal fun ComposeTestRule.launchHome(): ActivityController<MainActivity> =
    launch(Intent(Intent.ACTION_MAIN)).also { waitShown("Нидерланды · Free") }

/** Ends the test's activities, so their loops and view models stop before the next test. */
internal fun closeApp() {
    launched.forEach { runCatching { it.pause().stop().destroy() } }
    launched.clear()
}

internal fun ComposeTestRule.shown(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

internal fun ComposeTestRule.waitShown(text: String) = TestHost.waitFor { shown(text) }

internal fun ComposeTestRule.click(text: String) {
    waitShown(text)
    onNodeWithText(text, substring = true).performClick()
}
