package com.example.bondvpn.premium

import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import com.example.bondvpn.MainActivity
import com.example.bondvpn.SplashActivity
import com.example.bondvpn.TestHost
import com.example.bondvpn.data.preferences.bondVpnDataStore
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

internal fun ComposeTestRule.shown(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/**
 * A fresh install (TestHost's, with all of the app's DataStore emptied, ads config too) started by the launcher:
 * splash, then home once it has loaded from the backend stand-in.
 */
@OptIn(DelicateCoroutinesApi::class)
internal fun ComposeTestRule.freshHome(): ActivityController<MainActivity> {
    TestHost.startOs()
    val cleared = GlobalScope.launch(Dispatchers.IO) { RuntimeEnvironment.getApplication().bondVpnDataStore.edit { it.clear() } }
    TestHost.waitFor { cleared.isCompleted }
    val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
    var next: Intent? = null
    TestHost.waitFor { next != null || shadowOf(splash).nextStartedActivity?.also { next = it } != null }
    return Robolectric.buildActivity(MainActivity::class.java, next).setup().also { TestHost.waitFor { shown("Нидерланды · Free") } }
}
