package com.example.bondvpn.viewmodel

import android.content.Context
import com.example.bondvpn.TestHost
import com.example.bondvpn.data.appRepository
import com.example.bondvpn.data.repository.BondRepository
import com.example.bondvpn.data.repository.MobileBillingApi
import com.example.bondvpn.vpn.VpnConfigParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.markInvoicePaid

@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {
    private lateinit var context: Context
    private lateinit var repo: BondRepository

    @Before
    fun setUp() {
        // Each test gets a new installation, so no saved token or server choice carries over.
        context = TestHost.freshInstall()
        repo = appRepository(context)
    }


    /**
     * A non-null selectedConfig marks the end of the initial load.
     */
    private fun loaded(): HomeViewModel = HomeViewModel(repo).apply {
        loadInitialData()
        TestHost.waitFor { state.selectedConfig != null }
    }

    /**
     * Initial load (session, profile, servers, config), and a user without a subscription: a saved premium choice
     * (listed in the server cache) and a premium pick both end on a free server.
     */
    @Test
    fun initialLoadAndFreeUserServerRules() {
        // Servers are cached first and a premium id saved, so the load starts from a premium
        // choice the cache knows about.
        runBlocking { repo.loadServers(); repo.saveSelectedServerId(3) }
        val vm = loaded()
        val state = vm.state
        assertEquals(runBlocking { repo.getSavedAccessToken() }, state.accessToken)
        assertTrue(state.profileState!!.userName.startsWith("Guest"))
        assertFalse(state.profileState!!.subscriptionActive)
        assertEquals(listOf(1, 2, 3, 4, 5, 6), state.servers.map { it.id })
        // The saved premium choice is not kept for a user without a subscription: the selection
        // lands on a server that is actually free.
        assertTrue(state.servers.single { it.id == state.selectedServerId }.isActuallyFree)
        assertEquals(state.selectedServerId, state.selectedConfig!!.serverId)
        // The config's host is the loopback address.
        assertEquals("127.0.0.1", VpnConfigParser.parse(state.selectedConfig!!.configJson).host)

        vm.selectServer(2)
        // Server 2 is free, so its config is loaded.
        TestHost.waitFor { vm.state.selectedConfig?.serverId == 2 }
        vm.selectServer(4)
        // Server 4 is premium: the pick falls back to server 1, in the view model and in the saved
        // choice.
        TestHost.waitFor { vm.state.selectedConfig?.serverId == 1 }
        assertEquals(1, vm.state.selectedServerId)
        assertEquals(1, runBlocking { repo.getSelectedServerId() })
    }

    /**
     * A subscriber starts on a premium server; a pick the backend refuses restores the previous one with the backend's
     * reason; a premium pick is kept on the next cold start.
     */
    @Test
    fun subscriberSelectsPremiumAndKeepsItOnColdStart() {
        // Buys the month1 plan with the installation's token; marking the invoice paid on the
        // backend makes the subscription active before the view model loads.
        val invoice = runBlocking { MobileBillingApi().createPurchase(repo.requireFreshAccessToken(), "month1").invoiceId }
        TestHost.backend.markInvoicePaid(invoice)
        val vm = loaded()
        assertTrue(vm.state.profileState!!.subscriptionActive)
        // A subscriber starts on server 3.
        assertEquals(3, vm.state.selectedConfig!!.serverId)
        vm.selectServer(6)
        // The backend refuses server 6; its reason becomes the status, and the selection stays on
        // 3.
        TestHost.waitFor { vm.state.vpnStatus == "Server is not active" }
        assertEquals(3, vm.state.selectedServerId)
        vm.selectServer(4)
        TestHost.waitFor { vm.state.selectedConfig?.serverId == 4 }

        // A second view model over the same repository acts as a cold start and must restore
        // server 4.
        val coldStart = loaded()
        assertEquals(4, coldStart.state.selectedServerId)
        assertEquals(4, coldStart.state.selectedConfig!!.serverId)
    }

    @Test
    fun importedAccountTokenSwitchesProfile() {
        val vm = loaded()
        vm.handleImportedToken("no-such-token")
        // An unknown token leaves the profile unchanged and shows the import failure.
        TestHost.waitFor { vm.state.apiResult == "Не удалось импортировать профиль" }
        vm.handleImportedToken("bvpn-acc-vera-2a9b61")
        TestHost.waitFor { vm.state.profileState?.userName == "Вера" }
        assertEquals("Профиль импортирован", vm.state.apiResult)
        // A valid token switches to that account and is saved as the imported token.
        assertEquals("bvpn-acc-vera-2a9b61", runBlocking { repo.getImportedToken() })
    }

    @Test
    fun statusAndApiTextsAreMappedForUser() {
        // The mapping needs no load, so the view model is used unloaded.
        val vm = HomeViewModel(repo)
        fun status(raw: String): String = vm.run { setVpnStatus(raw); state.vpnStatus }
        assertEquals("Подключено", status("connected"))
        assertEquals("Отключено", status("VPN disconnected"))
        assertEquals("Подключение...", status("Connecting to server"))
        assertEquals("Отключение...", status("disconnecting"))
        // An ignored text keeps the previous status, which "disconnecting" had just set to
        // "Отключение...".
        assertEquals("Отключение...", status("Network changed")) // technical: ignored
        assertEquals("Нет подключения к интернету", status("java.net.SocketTimeoutException: timeout"))
        assertEquals("Сервер помечен как Free на backend. Использую free flow.", status("Free server must be used through free flow"))
        // An unrecognised exception name becomes the generic action failure.
        assertEquals("Не удалось выполнить действие", status("kotlin.KotlinNullPointerException"))

        // An HTTP error text becomes the generic request failure.
        vm.setApiResult("retrofit2.HttpException: HTTP 500 Internal Server Error")
        assertEquals("Не удалось выполнить запрос", vm.state.apiResult)
        vm.setApiResult("x".repeat(300))
        // Long texts are cut: 300 characters become 160.
        assertEquals(160, vm.state.apiResult.length)
    }
}
