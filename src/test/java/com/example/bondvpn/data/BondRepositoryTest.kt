/*
 * Runs BondRepository and the repositories beside it against the backend that TestHost serves,
 * under Robolectric. Each test starts from TestHost.freshInstall() with a repository built as
 * appRepository builds it. Calls run inside runBlocking, and the checks cover both what the
 * repository returns and what TestHost.backend recorded. Server refusals surface as retrofit
 * HttpException, whose status httpCode extracts. The last test points the base URL elsewhere
 * through a system property, so it must restore that property and recreate ApiFactory before later
 * tests run.
 */
package com.example.bondvpn.data

import android.content.Context
import com.example.bondvpn.ServerUrls
import com.example.bondvpn.TestHost
import com.example.bondvpn.data.api.ApiFactory
import com.example.bondvpn.data.free.FreeUsageTracker
import com.example.bondvpn.data.model.ReferralPayoutRequest
import com.example.bondvpn.data.repository.AppUpdateRepository
import com.example.bondvpn.data.repository.BondRepository
import com.example.bondvpn.data.repository.MobileBillingApi
import java.io.File
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

/**
 * The Robolectric runner supplies the Android framework classes that BondRepository and
 * FreeUsageTracker use through Context.
 */
@RunWith(RobolectricTestRunner::class)
class BondRepositoryTest {
    private lateinit var context: Context
    private lateinit var repo: BondRepository

    @Before
    fun setUp() {
        // setUp runs before every test, so no test reuses another's context, saved token or
        // profile.
        context = TestHost.freshInstall()
        repo = appRepository(context)
    }


    /**
     * Runs block to completion on the calling thread and returns the status of the HttpException
     * it must throw; if block returns normally or throws another type, assertThrows fails the
     * test.
     */
    private fun httpCode(block: suspend () -> Unit) =
        assertThrows(HttpException::class.java) { runBlocking { block() } }.code()

    /**
     * A guest may redeem one code: a second redeem of any code gets 409. After switching accounts,
     * the inviter sees the invitation, and a payout lowers the balance by exactly its amount.
     */
    @Test
    fun referralRedeemThenInviterSeesItAndWithdraws() = runBlocking {
        val guestId = repo.loadProfile().userId
        // The code is passed padded and in lower case, while the inviter's info reports it upper
        // case, so redeeming trims the input and matches it regardless of case.
        assertTrue(repo.redeemReferral(" anna2024 ").ok)
        assertEquals(409, httpCode { repo.redeemReferral("BORIS777") })

        // auth switches the repository to another account's token, so the reads that follow show
        // the inviter's side rather than the guest's.
        repo.auth("bvpn-acc-anna-5c1e9a")
        val info = repo.getReferralInfo()
        assertEquals("ANNA2024", info.code)
        assertTrue(info.items.any { it.invitedUserId == guestId && it.status == "waiting_connection" })

        // The balance is read first so the check is relative; for example, 50000 kopeks available
        // must become 20000 after a 30000-kopek request.
        val available = repo.getReferralMoney().balance.availableKopeks
        val request = ReferralPayoutRequest(30_000, "sber", "+79990000000", UUID.randomUUID().toString())
        assertEquals("pending", repo.requestReferralPayout(request).payout?.status)
        assertEquals(available - 30_000, repo.getReferralMoney().balance.availableKopeks)
        // Resending the identical request, with the same UUID, must not pay out twice: the backend
        // answers 409.
        assertEquals(409, httpCode { repo.requestReferralPayout(request) })
    }

    @Test
    fun supportTicketCreateReplyAttachAndUnread() = runBlocking {
        val id = repo.createSupportTicket("VPN", "connection", "Не подключается").ticket!!.id
        repo.sendSupportMessage(id, "Ещё деталь")
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        assertTrue(repo.uploadSupportAttachment(id, png, "image/png"))
        // image/jpg is not accepted as a MIME type: the repository throws IllegalArgumentException
        // rather than returning an HTTP error.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repo.uploadSupportAttachment(id, png, "image/jpg") } }

        TestHost.backend.addSupportReply(id, "Ответ поддержки")
        assertEquals(1, repo.getSupportUnread().unreadMessages)
        assertEquals(1, repo.getSupportTickets().tickets.single { it.id == id }.unread)

        val messages = repo.getSupportTicket(id).messages
        // The upload appears as its own message with an empty body, after the user's two messages
        // and before the reply, which is why messages[2] carries the attachment.
        assertEquals(listOf("Не подключается", "Ещё деталь", "", "Ответ поддержки"), messages.map { it.body })
        assertArrayEquals(png, repo.downloadSupportAttachment(id, messages[2].attachment!!.id))
        // Once the ticket and its attachment have been fetched, the reply counts as read and the
        // unread total is back to 0.
        assertEquals(0, repo.getSupportUnread().unreadMessages)
    }

    /**
     * MobileBillingApi is called directly with the token from requireFreshAccessToken. Since
     * nobody pays the invoice, the status stays pending and neither the purchase nor the profile
     * shows an active subscription.
     */
    @Test
    fun billingPlansPurchaseStaysUnpaid() = runBlocking {
        val billing = MobileBillingApi()
        assertEquals(listOf("month1", "month3", "year1"), billing.fetchPlans().plans.map { it.planKey })
        val token = repo.requireFreshAccessToken()
        val purchase = billing.createPurchase(token, "month3")
        assertTrue(purchase.paymentUrl.endsWith("/pay/" + purchase.invoiceId))
        val status = billing.getPurchaseStatus(token, purchase.invoiceId)
        assertEquals("pending", status.status)
        assertFalse(status.subscriptionActive)
        assertFalse(repo.loadProfile().subscriptionActive)
    }

    @Test
    fun pushTokenAndFreePingReachBackendForThisAccount() = runBlocking {
        val userId = repo.loadProfile().userId
        // A random UUID makes the token unique, so single{} finds only this run's registration.
        val fcm = "fcm-" + UUID.randomUUID()
        assertTrue(repo.registerPushToken(fcm))
        assertEquals(userId, TestHost.backend.pushTokens().single { it["token"] == fcm }["accountId"])

        val tracker = FreeUsageTracker(context, repo)
        tracker.onFreeOpened(2)
        // The ping is sent in the background, so the backend is polled until a ping for this user
        // arrives before its fields are checked.
        TestHost.waitFor { TestHost.backend.freePings().any { it["tgId"] == userId } }
        tracker.release()
        val ping = TestHost.backend.freePings().single { it["tgId"] == userId }
        assertEquals(FreeUsageTracker.EVENT_FREE_OPEN, ping["event"])
        assertEquals(2, ping["selectedServerId"])
    }

    /**
     * downloadApk reports (percent, bytes read, total) triples and returns the target file. The
     * last triple must read 100, with a total equal to the file's final length.
     */
    @Test
    fun updateInfoAndApkDownloadWithProgress() = runBlocking {
        val updates = AppUpdateRepository(ServerUrls.of("https://vendor.example/app-huawei/update.json"))
        val info = updates.fetchUpdateInfo()!!
        assertEquals(14, info.versionCode)
        val target = File.createTempFile("bondvpn-update", ".apk")
        val progress = mutableListOf<Triple<Int, Long, Long>>()
        assertEquals(target, updates.downloadApk(info.apkUrl, target) { p, read, total -> progress += Triple(p, read, total) })
        assertEquals(100, progress.last().first)
        assertEquals(target.length(), progress.last().third)
        assertTrue(target.length() > 0)
    }

    /** JWT expiry check and 401 retry: an expired, exp-less or server-rejected stored token gives way to a new session. */
    @Test
    fun expiredOrRejectedTokenIsReplacedBySession() = runBlocking {
        // Builds a three-segment token with fixed header and signature segments around the
        // unpadded base64url payload; only the payload's exp field varies.
        fun jwt(payload: String) = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray()) + ".c2ln"
        val nowSec = System.currentTimeMillis() / 1000
        val live = jwt("{\"exp\":${nowSec + 3600}}")
        repo.saveAccessToken(live)
        assertEquals(live, repo.requireFreshAccessToken())
        // Each case must be replaced: exp only 10 s ahead, no exp claim at all, and a string that
        // is not a JWT. Since exp 3600 s ahead is kept but 10 s is not, the freshness check keeps
        // a margin of more than 10 s.
        for (stale in listOf(jwt("{\"exp\":${nowSec + 10}}"), jwt("{\"sub\":\"1\"}"), "garbage")) {
            repo.saveAccessToken(stale)
            assertNotEquals(stale, repo.requireFreshAccessToken())
        }
        // Looks valid here, but the backend answers 401: the support read refreshes the session and retries.
        repo.saveAccessToken(live)
        assertTrue(repo.getSupportTickets().ok)
        // The saved token now differs from live, so the retry saved the new session's token.
        assertNotEquals(live, repo.getSavedAccessToken())
    }

    @Test
    fun freeServerOnPaidRouteFallsBackToFreeFlow() = runBlocking {
        // Server 2 is free, so the paid route returns its config marked free; server 3 on the same
        // route gets 403, so the fallback depends on the server, not on the flag.
        val config = repo.loadConfig(serverId = 2, isFree = false)
        assertEquals(2, config.serverId)
        assertTrue(config.isFree)
        assertEquals(403, httpCode { repo.loadConfig(serverId = 3, isFree = false) })
    }

    @Test
    fun unreachableBackendServesServersFromCache() = runBlocking {
        // Servers loaded online must come back with the same ids, in any order, once the base URL
        // points to an unreachable local address and the network stack is rebuilt.
        val online = repo.loadServers()
        val base = System.getProperty(ServerUrls.PROPERTY)
        try {
            System.setProperty(ServerUrls.PROPERTY, "http://127.0.0.1:9")
            repo.resetNetworkStack("test offline")
            assertEquals(online.map { it.id }.sorted(), repo.loadServers().map { it.id }.sorted())
        } finally {
            System.setProperty(ServerUrls.PROPERTY, base)
            ApiFactory.recreate()
        }
    }
}
