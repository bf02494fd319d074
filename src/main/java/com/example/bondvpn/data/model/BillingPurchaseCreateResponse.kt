/*
 * Result of starting a purchase: invoice, status, plan, price and payment URL; absent fields fall
 * back to defaults.
 */
package com.example.bondvpn.data.model

data class BillingPurchaseCreateResponse(
    val ok: Boolean = false,
    val invoiceId: String = "",
    val status: String = "",
    val planKey: String = "",
    val title: String = "",
    val amountRub: Int = 0,
    val paymentUrl: String = "",
    val message: String? = null,
    val error: String? = null
)
