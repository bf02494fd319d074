/*
 * One purchasable plan: key, title, price in rubles and duration in days.
 */
package com.example.bondvpn.data.model

data class BillingPlanItem(
    val planKey: String,
    val title: String,
    val amountRub: Int,
    val durationDays: Int
)
