package com.example.bondvpn.data.repository

import com.example.bondvpn.data.api.ApiFactory
import com.example.bondvpn.data.api.ApiService
import com.example.bondvpn.data.model.BillingPlansResponse
import com.example.bondvpn.data.model.BillingPurchaseCreateRequest
import com.example.bondvpn.data.model.BillingPurchaseCreateResponse
import com.example.bondvpn.data.model.BillingPurchaseStatusResponse

/**
 * Billing calls; HTTP errors reach the caller as retrofit2.HttpException, so a 401 can be retried
 * with a refreshed token.
 */
class MobileBillingApi {
    private val api: ApiService get() = ApiFactory.create()

    suspend fun fetchPlans(): BillingPlansResponse = api.getBillingPlansPublic()

    suspend fun createPurchase(token: String, planKey: String): BillingPurchaseCreateResponse =
        api.createBillingPurchase("Bearer $token", BillingPurchaseCreateRequest(planKey))

    suspend fun getPurchaseStatus(token: String, invoiceId: String): BillingPurchaseStatusResponse =
        api.getBillingPurchaseStatus("Bearer $token", invoiceId)
}
