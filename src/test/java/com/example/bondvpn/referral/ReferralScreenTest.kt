/*
 * Drives the referral screen through MainActivity under Robolectric and compares what it shows
 * with what the app's own repository returns. Each test calls open first. It makes a new
 * installation with freshApp, signed in as an account or as a guest, launches home and taps a
 * referral entry, and it also sets repo and main for the rest of the test. Repository reads go
 * through onIo, so DataStore work can finish while the main looper keeps running. closeApp after
 * each test ends the launched activities. Money values are kopeks, turned into screen text by rub.
 */
package com.example.bondvpn.referral

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.bondvpn.MainActivity
import com.example.bondvpn.click
import com.example.bondvpn.data.repository.BondRepository
import com.example.bondvpn.shown
import com.example.bondvpn.waitShown
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class ReferralScreenTest {
    /**
     * An empty rule has no activity of its own: launch and launchHome start MainActivity, and the
     * rule finds that activity's composition.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun close() = closeApp()

    /**
     * Set only by open; a test that reads it before calling open throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var repo: BondRepository
    private lateinit var main: MainActivity

    /** Home's referral entry, as Анна (60 000 kopeks earned in backend-data.json) or as a new guest. */
    private fun open(account: String? = "bvpn-acc-anna-5c1e9a", entry: String = "Моя реферальная") {
        repo = freshApp(account)
        main = compose.launchHome().get()
        // The entry's text chooses the way in: "Моя реферальная" for a member or "Ввести код
        // друга" for a guest redeeming a code; both lead to the same screen.
        compose.click(entry)
        compose.waitShown("Реферальная программа активна")
    }

    /**
     * Divides by 100.0 and formats with the ru-RU locale, which uses a comma separator: 60 000
     * kopeks gives "600,00 ₽" and 30 000 gives "300,00 ₽".
     */
    private fun rub(kopeks: Long) = "%.2f ₽".format(Locale("ru", "RU"), kopeks / 100.0)

    @Test
    fun screenShowsCodeInvitedCountAndBalance() {
        open()
        // Expected values come from the repository rather than fixed numbers, so the test follows
        // whatever the backend data holds.
        val info = onIo { repo.getReferralInfo() }
        val money = onIo { repo.getReferralMoney() }
        compose.onNodeWithText("Твой код: ANNA2024").assertExists()
        compose.onNodeWithText("Приглашено: ${info.invitedTotal}").assertExists()
        assertTrue(compose.shown(rub(money.balance.availableKopeks)))
    }

    @Test
    fun codeIsSharedAndCopied() {
        open()
        compose.click("Поделиться")
        // Sharing starts a chooser; nextStartedActivity returns the last intent the activity
        // started.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual send intent in EXTRA_INTENT; its text must end with the
        // member's code.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("ANNA2024"))
        compose.click("Копировать")
        val clip = main.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("ANNA2024", clip.getItemAt(0).text)
    }

    @Test
    fun friendCodeIsRedeemedAndAWrongOneShowsTheError() {
        open(account = null, entry = "Ввести код друга")
        // The match is limited to nodes inside a dialog, so only the dialog's input field is
        // picked.
        val field = compose.onNode(hasText("Код друга") and hasAnyAncestor(isDialog()))
        field.performTextInput("NOPE0000")
        compose.click("Применить")
        compose.waitShown("Referral code not found")
        // performTextInput adds to the current text, so the wrong code is cleared first; otherwise
        // the field would hold both codes.
        field.performTextClearance()
        field.performTextInput("VERA3030")
        compose.click("Применить")
        compose.waitShown("Код принят!")
        compose.click("Готово")
        // After a code is accepted, the guest's own invitation shows as waiting for its first
        // connection.
        compose.waitShown("Твоё приглашение: Ждёт первого подключения")
    }

    @Test
    fun sbpWithdrawalRefusesBadAmountsThenCreatesAPayoutAndReloads() {
        open()
        // Balance before the payout, for the difference checked at the end.
        val before = onIo { repo.getReferralMoney() }.balance.availableKopeks
        // Taps the one clickable, non-editable node whose text matches the empty string. onNode
        // fails if more than one node matches, and the steps below expect it to open the
        // withdrawal form with its bank choice.
        compose.onNode(hasClickAction() and !hasSetTextAction() and hasText("")).performClick()
        compose.click("Сбербанк")
        compose.onNodeWithText("Номер телефона").performTextInput("+79991234567")
        // With a phone number but no amount, the submit button stays disabled.
        val submit = compose.onNodeWithText("Вывести").assertIsNotEnabled()
        val amount = compose.onNodeWithText("Сумма вывода")
        // "299,99" uses the comma separator and is one kopek under 300: the button must stay
        // disabled.
        amount.performTextInput("299,99")
        submit.assertIsNotEnabled()
        amount.performTextClearance()
        // Exactly 300 enables the button, so 300 is the lowest sum the form accepts.
        amount.performTextInput("300")
        submit.assertIsEnabled().performClick()
        compose.waitShown("Ожидай выплаты")
        val after = onIo { repo.getReferralMoney() }
        // 300 ₽ is 30 000 kopeks, taken off the available balance.
        assertEquals(before - 30_000, after.balance.availableKopeks)
        // The payout line uses the id of the last payout the repository lists, the amount as rub
        // formats it ("300,00 ₽") and the status pending.
        compose.waitShown("Вывод #${after.payouts.last().id}: ${rub(30_000)} · pending")
    }

    @Test
    fun backReturnsHome() {
        open(account = null)
        // A system back press on home comes first; the next tap needs home still showing
        // afterwards.
        main.onBackPressedDispatcher.onBackPressed()
        compose.click("Моя реферальная")
        // The screen's own back link must return to home just as the system back does.
        compose.click("← Назад")
        compose.waitShown("Нидерланды · Free")
    }
}
