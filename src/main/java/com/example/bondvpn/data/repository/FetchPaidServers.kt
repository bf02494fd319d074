/*
 * Sends the token as a Bearer header to api.getServers and returns its list as is.
 */
package com.example.bondvpn.data.repository

import com.example.bondvpn.data.model.ServerItem

internal suspend fun BondRepository.fetchPaidServers(accessToken: String): List<ServerItem> {
    val bearer = "Bearer $accessToken"
    return api.getServers(bearer)
}
