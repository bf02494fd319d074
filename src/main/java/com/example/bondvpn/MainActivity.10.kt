package com.example.bondvpn

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.example.bondvpn.data.repository.BondRepository
import com.example.bondvpn.data.repository.MobileBillingApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.HttpException

class MainActivity : ComponentActivity() {

    companion object {
        // Billing diagnostics tag
        private const val TAG_BILLING = "BondBilling"
    }

    private lateinit var repository: BondRepository

    private val mobileBillingApi: MobileBillingApi =
        BondRetrofitClient.createAuthenticatedApi(BuildConfig.API_BASE_URL)
    private var pendingInvoiceId: String? = null
    private var pendingInvoicePlanTitle: String? = null
    private var billingPollingJob: Job? = null

    private fun startBillingPurchase(planKey: String) {
        if (!premiumEnabled) {
            clearPremiumBillingState()
            return
        }
        if (isPurchaseBusy) return

        lifecycleScope.launch {
            isPurchaseBusy = true
            setBillingStatusText("Подготавливаю оплату...")
            try {
                val token = repository.requireFreshAccessToken()
                Log.d(TAG_BILLING, "startBillingPurchase(): start")

                // On a 401 the session is refreshed and the purchase is retried exactly once. A
                // second 401, or any other HTTP error, goes to the outer catch.
                val response = try {
                    mobileBillingApi.createPurchase(token, planKey)
                } catch (error: HttpException) {
                    // Expired token: refresh the session once and retry
                    if (error.code() != 401) {
                        throw error
                    }
                    Log.w(TAG_BILLING, "startBillingPurchase(): token expired, refreshing session")
                    val refreshed = repository.refreshSessionToken()
                        ?: throw IllegalStateException("Не удалось обновить токен")
                    mobileBillingApi.createPurchase(refreshed, planKey)
                }

                val invoiceId = response.invoiceId.trim()
                val paymentUrl = response.paymentUrl.trim()
                val planTitle = response.title.trim()

                Log.d(TAG_BILLING, "startBillingPurchase(): invoice created")

                // The fields are checked after trimming, so a whitespace-only id or URL counts as
                // missing. The error text prefers message, then error, then a fixed fallback.
                if (invoiceId.isBlank() || paymentUrl.isBlank()) {
                    val msg = response.message ?: response.error ?: "Сервер не вернул ссылку на оплату"
                    throw IllegalStateException(msg)
                }

                // These are stored before the page opens so that resumePurchasePollingIfNeeded can
                // restart polling for this invoice later.
                pendingInvoiceId = invoiceId
                pendingInvoicePlanTitle = planTitle.ifBlank { planKey }

                setBillingStatusText("Счёт создан. Заверши оплату.")
                openPaymentUrlInsideApp(paymentUrl)
                startPurchasePolling(invoiceId, pendingInvoicePlanTitle ?: "подписка")
            } catch (error: Exception) {
                // The busy flag is cleared only on failure. On success it stays set while the
                // payment is pending.
                isPurchaseBusy = false
                val message = error.toUserMessage("Не удалось создать оплату")
                setBillingStatusText(message)
                Log.e(TAG_BILLING, "startBillingPurchase(): failed", error)
            }
        }
    }

    /**
     * Tries the in-app WebView first and falls back to a browser chooser. The busy flag is reset
     * only when both fail.
     */
    private fun openPaymentUrlInsideApp(url: String) {
        runCatching {
            Log.d(TAG_BILLING, "openPaymentUrlInsideApp(): opening payment page")
            val intent = Intent(this, PaymentWebViewActivity::class.java)
            intent.putExtra("extra_url", url)
            startActivity(intent)
        }.onFailure { error ->
            Log.e(TAG_BILLING, "openPaymentUrlInsideApp(): webview failed", error)

            runCatching {
                val uri = Uri.parse(url)
                val browserIntent = Intent(Intent.ACTION_VIEW, uri).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                }
                startActivity(Intent.createChooser(browserIntent, "Открыть оплату"))
            }.onFailure { fallbackError ->
                Log.e(TAG_BILLING, "openPaymentUrlInsideApp(): browser fallback failed", fallbackError)
                isPurchaseBusy = false
                setBillingStatusText("Не удалось открыть страницу оплаты")
            }
        }
    }

    private fun resumePurchasePollingIfNeeded() {
        if (!premiumEnabled) {
            clearPremiumBillingState()
            return
        }
        val pendingInvoiceId = pendingInvoiceId ?: return
        val pendingInvoicePlanTitle = pendingInvoicePlanTitle ?: "подписка"

        // Returns early while polling is still running, so one invoice never gets two polling
        // jobs.
        if (billingPollingJob?.isActive == true) return

        startPurchasePolling(pendingInvoiceId, pendingInvoicePlanTitle)
    }
}
