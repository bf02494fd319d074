/*
 * Runs both connection loads in one call and returns both outcomes together: the profile as
 * nullable, the servers as a Result.
 */
package com.example.bondvpn.viewmodel

import com.example.bondvpn.data.model.ProfileState
import com.example.bondvpn.data.model.ServerItem
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Loads the profile and the server list in parallel.
internal suspend fun HomeViewModel.prepareConnectionPair(
    token: String?
): Pair<ProfileState?, Result<List<ServerItem>>> = coroutineScope {

    // Both loads start before either is awaited, so they overlap. Each helper catches its own
    // failure, so one failing does not cancel the other.
    val profileDeferred = async { loadProfileForConnection(token) }
    val serversDeferred = async { loadServersForConnection(token) }

    val profile = profileDeferred.await()
    val serversResult = serversDeferred.await()

    profile to serversResult
}
