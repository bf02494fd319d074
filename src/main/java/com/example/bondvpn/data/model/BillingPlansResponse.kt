/*
 * Wraps the plan list; defaults make missing fields read as not ok and empty.
 */
package com.example.bondvpn.data.model

data class BillingPlansResponse(
    val ok: Boolean = false,
    val plans: List<BillingPlanItem> = emptyList()
)
