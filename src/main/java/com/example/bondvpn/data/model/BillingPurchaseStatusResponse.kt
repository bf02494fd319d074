/*
 * Purchase status by invoice, with payment time, subscription state and expiry, and ruble balance.
 */
package com.example.bondvpn.data.model

/**
 * Defaults make a missing field read as false, zero, empty or null.
 */
data class BillingPurchaseStatusResponse(
    val ok: Boolean = false,
    val invoiceId: String = "",
    val status: String = "",
    val kind: String? = null,
    val planKey: String? = null,
    val amountRub: Int = 0,
    val paidAt: Long? = null,
    val subscriptionActive: Boolean = false,
    val expiresAt: Long? = null,
    val balanceRub: Int = 0,
    val message: String? = null,
    val error: String? = null
)
