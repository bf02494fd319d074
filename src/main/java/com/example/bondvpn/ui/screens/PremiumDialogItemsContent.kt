package com.example.bondvpn.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.bondvpn.data.model.BillingPlanItem

internal class PremiumDialogItemsContent(
    private val items: List<Any?>,
    private val isPurchaseBusy: Boolean,
    private val onBuyPlan: (BillingPlanItem) -> Unit,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every item must be a non-null BillingPlanItem, or this cast throws ClassCastException.
        val plan = items[index] as BillingPlanItem
        PremiumPlanCard(plan, isPurchaseBusy, onBuyPlan)
    }
}
