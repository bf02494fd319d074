package com.example.bondvpn.data.repository

import com.example.bondvpn.data.api.ApiFactory
import com.example.bondvpn.data.model.RoutingRules

class RoutingRulesRepository {
    /**
     * Null when the server answers with no body; HTTP and network errors reach the caller.
     */
    suspend fun fetchRules(): RoutingRules? = ApiFactory.create().getRoutingRules()
}
