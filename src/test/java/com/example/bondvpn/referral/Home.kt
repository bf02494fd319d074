package com.example.bondvpn.referral

import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.example.bondvpn.MainActivity
import com.example.bondvpn.TestHost
import com.example.bondvpn.data.repository.BondRepository
import com.example.bondvpn.data.storage.TokenStorage
import com.example.bondvpn.waitShown
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** A new installation (TestHost.startOs), signed in with [accountToken] (an account of backend-data.json) or a guest. */
internal fun freshApp(accountToken: String? = null): BondRepository {
    TestHost.startOs()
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
