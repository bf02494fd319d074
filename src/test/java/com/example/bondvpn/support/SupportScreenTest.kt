/*
 * Tests the support flow: the ticket list opened from home, new tickets, replies with image
 * attachments, the unread count on home, and push notifications that open a ticket. Tickets are
 * created through the repository from freshApp before the activity starts, so the screen shows
 * them when it loads. push feeds a message through BondFirebaseMessagingService and returns the
 * intent the notification's tap would start. Tests either launch that intent as a new activity or
 * deliver it to a running one. closeApp after each test ends the launched activities.
 */
package com.example.bondvpn.support

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager.GET_META_DATA
import android.graphics.Bitmap
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import com.example.bondvpn.MainActivity
import com.example.bondvpn.TestHost
import com.example.bondvpn.click
import com.example.bondvpn.data.repository.BondRepository
import com.example.bondvpn.push.BondFirebaseMessagingService
import com.example.bondvpn.referral.closeApp
import com.example.bondvpn.referral.launch
import com.example.bondvpn.referral.freshApp
import com.example.bondvpn.referral.launchHome
import com.example.bondvpn.referral.onIo
import com.example.bondvpn.shown
import com.example.bondvpn.waitShown
import java.io.File
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class SupportScreenTest {
    /**
     * An empty rule: activities come from launch and launchHome, and the rule finds their
     * composition.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun close() = closeApp()

    /** A ticket of this installation's account, made through the app's repository. */
    private fun ticket(repo: BondRepository, subject: String): Int =
        onIo { repo.createSupportTicket(subject, "other", "Не подключается") }.ticket!!.id

    /** What Firebase hands the service for a support push; returns the intent the notification's tap starts. */
    private fun push(ticketId: Int): Intent {
        // The service is created and set up as the system would before a message reaches it.
        val service = Robolectric.setupService(BondFirebaseMessagingService::class.java)
        // A RECEIVE intent whose extras carry the message's data; ticketId travels as a string, as
        // message data does.
        service.handleIntent(
            Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("route", "support_ticket")
                .putExtra("ticketId", "$ticketId").putExtra("title", "Ответ поддержки").putExtra("body", "Откройте")
        )
        // The most recently posted notification is the one this push made.
        val shown = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertEquals("Ответ поддержки", shown.extras.getString(Notification.EXTRA_TITLE))
        // savedIntent is the intent wrapped in the notification's content PendingIntent, the one a
        // tap would start.
        return shadowOf(shown.contentIntent).savedIntent
    }

    private fun back(main: MainActivity) = main.onBackPressedDispatcher.onBackPressed()

    @Test
    fun homeOpensSupportWithTheTickets() {
        // The ticket exists before launch, so support's first load already lists it.
        ticket(freshApp(), "Первое обращение")
        compose.launchHome()
        compose.click("Поддержка")
        compose.waitShown("Первое обращение")
    }

    @Test
    fun newTicketIsCreatedAndABlankTextRefused() {
        val repo = freshApp()
        compose.launchHome()
        compose.click("Поддержка")
        compose.click("Новое обращение")
        compose.onNodeWithText("Тема").performTextInput("Оплата не прошла")
        // Two spaces only: text that is blank after trimming must keep "Отправить" disabled.
        compose.onNodeWithText("Опиши проблему").performTextInput("  ")
        compose.onNodeWithText("Отправить").assertIsNotEnabled()
        // Input adds to the two spaces already in the field.
        compose.onNodeWithText("Опиши проблему").performTextInput("Списались деньги")
        compose.onNodeWithText("Отправить").performClick()
        // Waits for the form to close, when its description field is gone, and for the new subject
        // to appear in the list.
        TestHost.waitFor { compose.shown("Оплата не прошла") && !compose.shown("Опиши проблему") }
        compose.waitShown("Списались деньги")
        // single fails unless this fresh installation has exactly one ticket, the one just sent.
        assertEquals("Оплата не прошла", onIo { repo.getSupportTickets() }.tickets.single().subject)
    }

    @Test
    fun replyAndImageAttachmentShowInTheTicket() {
        ticket(freshApp(), "Ошибка на экране")
        val main = compose.launchHome().get()
        compose.click("Поддержка")
        compose.click("Ошибка на экране")
        compose.onNodeWithText("Сообщение").performTextInput("Вот ещё")
        compose.onNodeWithText("Отправить").performClick()
        // The sent text may still sit in the input field, so only non-editable nodes are counted;
        // exactly one means the message appears once in the thread.
        TestHost.waitFor { compose.onAllNodes(hasText("Вот ещё") and !hasSetTextAction()).fetchSemanticsNodes().size == 1 }

        // FileProvider is created by hand from its manifest entry so getUriForFile works and the
        // picked content can be read back.
        val provider = ComponentName(main, FileProvider::class.java)
        Robolectric.buildContentProvider(FileProvider::class.java).create(main.packageManager.getProviderInfo(provider, GET_META_DATA))
        fun pick(name: String, write: (OutputStream) -> Unit) {
            // Each picked file is written under cache/updates, making parent directories first.
            val file = File(main.cacheDir, "updates/$name").apply { parentFile!!.mkdirs() }
            file.outputStream().use(write)
            compose.click("Скриншот")
            // "Скриншот" must start an ACTION_GET_CONTENT request for a result, which is then
            // answered as a picker would answer it.
            val request = shadowOf(main).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, request.action)
            val uri = FileProvider.getUriForFile(main, "com.example.bondvpn.fileprovider", file)
            // The result carries the file's content URI, as a picker returns it.
            shadowOf(main).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        }
        // Plain text bytes are refused with the message naming the accepted formats.
        pick("notes.txt") { it.write("not an image".toByteArray()) }
        compose.waitShown("Выбери PNG, JPG или WebP")
        // A 4×4 PNG is accepted, and an image described as "Вложение" appears.
        pick("shot.png") { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        TestHost.waitFor { compose.onAllNodesWithContentDescription("Вложение").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun homeUnreadCountFollowsTheBackend() {
        val id = ticket(freshApp(), "Ждёт ответа")
        val main = compose.launchHome().get()
        // The reply is added on the backend after home has loaded, so only a later refresh can see
        // it.
        TestHost.backend.addSupportReply(id, "Мы проверили сервер")
        // Advances the main looper by 90 seconds so delayed work posted there runs and fetches the
        // new count.
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS)
        // One unread reply shows as "(1)" on home's support entry.
        compose.waitShown("Поддержка (1)")
        compose.click("Поддержка")
        compose.click("Ждёт ответа")
        compose.waitShown("Мы проверили сервер")
        // Two backs: from the ticket to the list, then to home.
        back(main)
        back(main)
        // Once the reply has been read, the label loses its count: "Поддержка" is shown with no
        // "Поддержка (" text.
        TestHost.waitFor { compose.shown("Поддержка") && !compose.shown("Поддержка (") }
    }

    @Test
    fun pushTapOpensTheTicketPinnedAndBackFinishes() {
        // The tap intent is launched as a cold start, with no home beneath it.
        val tap = push(ticket(freshApp(), "Из уведомления"))
        val main = launch(tap).get()
        compose.waitShown("Из уведомления")
        back(main)
        // With nothing under the ticket, back finishes the activity instead of going home.
        assertTrue(main.isFinishing)
    }

    @Test
    fun pushTapOverHomeOpensTheTicketAndBackReturnsHome() {
        val id = ticket(freshApp(), "Поверх главной")
        val home = compose.launchHome()
        // newIntent hands the tap intent to the running activity instead of starting a new one.
        home.newIntent(push(id))
        compose.waitShown("Поверх главной")
        back(home.get())
        compose.waitShown("Нидерланды · Free")
    }

    @Test
    fun newTokenIsRegisteredWithTheBackend() {
        // A fresh installation, so the token is registered for this installation's account.
        freshApp()
        // A random token, so the check below finds this test's registration only.
        val token = "fcm-" + UUID.randomUUID()
        Robolectric.setupService(BondFirebaseMessagingService::class.java)
            .handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token))
        // Passes once the backend lists the token with an account attached.
        TestHost.waitFor { TestHost.backend.pushTokens().any { it["token"] == token && it["accountId"] != null } }
    }
}
