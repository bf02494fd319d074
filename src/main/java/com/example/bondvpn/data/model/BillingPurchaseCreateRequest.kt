/*
 * Request body carrying only the key of the plan to purchase.
 */
package com.example.bondvpn.data.model

data class BillingPurchaseCreateRequest(
    val planKey: String
)
