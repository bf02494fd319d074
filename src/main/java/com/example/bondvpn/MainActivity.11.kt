package com.example.bondvpn

import android.util.Log
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.example.bondvpn.data.repository.BondRepository
import com.example.bondvpn.viewmodel.HomeViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.HttpException

// Part 11 of 14 of MainActivity: polls the status of a billing invoice until it is settled.
// Members used here but declared in other parts of the class:
//   private fun setPurchaseBusy(busy: Boolean)
//   private fun setBillingStatusText(text: String)
//   private val premiumEnabled: Boolean
//   private fun clearPremiumBillingState()
//   private fun loadBillingPlans(showErrorDialog: Boolean)
//   private fun Throwable.isNetworkProblem(): Boolean
class MainActivity : ComponentActivity() {
    private lateinit var repository: BondRepository
    private lateinit var viewModel: HomeViewModel
    private val mobileBillingApi = SecureVpnApi.mobileBillingApi()
    private var pendingInvoiceId: String? = null
    private var pendingInvoicePlanTitle: String? = null
    private var billingPollingJob: Job? = null

    private fun startPurchasePolling(invoiceId: String, planTitle: String) {
        // Without premium, leftover billing state is cleared and no poll starts.
        if (!premiumEnabled) {
            clearPremiumBillingState()
            return
        }

        // Cancelling the previous poll keeps a single job writing the pending invoice fields and
        // the status text.
        billingPollingJob?.cancel()
        billingPollingJob = lifecycleScope.launch {
            // At most 80 attempts with a 3000 ms pause after each non-final one, so giving up
            // takes at least 80 × 3 s = 240 s (about 4 minutes).
            repeat(80) {
                try {
                    val currentToken = repository.requireFreshAccessToken()
                    val status = try {
                        mobileBillingApi.getPurchaseStatus(currentToken, invoiceId)
                    } catch (error: HttpException) {
                        // A 401 leads to one session refresh and one retry. A null refresh or a
                        // failed retry goes to the outer catch, and polling continues.
                        if (error.code() == 401) {
                            Log.w("BondBilling", "startPurchasePolling(): token expired, refreshing session")
                            val refreshedToken = repository.refreshSessionToken()
                                ?: throw IllegalStateException("Не удалось обновить токен")

                            mobileBillingApi.getPurchaseStatus(refreshedToken, invoiceId)
                        } else {
                            throw error
                        }
                    }

                    // Either a "paid" status (any letter case) or an active subscription counts as
                    // settled.
                    if (status.status.equals("paid", true) || status.subscriptionActive) {
                        pendingInvoiceId = null
                        pendingInvoicePlanTitle = null
                        setPurchaseBusy(false)
                        setBillingStatusText("✅ Оплата прошла: $planTitle")

                        viewModel.refreshProfile()
                        delay(500)

                        viewModel.loadServers()
                        delay(700)

                        viewModel.state.selectedServerId?.let { selectedId ->
                            viewModel.selectServer(selectedId)
                        }

                        loadBillingPlans(false)
                        return@launch
                    }

                    when {
                        status.status.equals("pending", true) -> {
                            setBillingStatusText("Ожидаю подтверждение оплаты...")
                        }

                        status.status.equals("failed", true) ||
                                status.status.equals("canceled", true) ||
                                status.status.equals("cancelled", true) -> {
                            pendingInvoiceId = null
                            pendingInvoicePlanTitle = null
                            setPurchaseBusy(false)
                            setBillingStatusText("Оплата не завершена")
                            return@launch
                        }

                        else -> {
                            setBillingStatusText("Проверяю статус оплаты...")
                        }
                    }
                } catch (error: Exception) {
                    Log.e("BondBilling", "startPurchasePolling(): failed", error)
                    setBillingStatusText(
                        if (error.isNetworkProblem()) "Нет подключения к интернету" else "Проверяю статус оплаты..."
                    )
                }

                delay(3000)
            }

            // This runs only when all 80 attempts end without a terminal status. Unlike the paid
            // and failed branches, it leaves pendingInvoiceId set.
            setPurchaseBusy(false)
            setBillingStatusText("Не дождался подтверждения. Открой приложение позже или обнови профиль.")
        }
    }

}
