package com.example.bondvpn.data.repository

import android.content.Context
import android.util.Log
import com.example.bondvpn.data.api.ApiService
import com.example.bondvpn.data.model.AuthResponse
import com.example.bondvpn.data.model.ProfileDetailsResponse
import com.example.bondvpn.data.model.ProfileState
import com.example.bondvpn.data.model.ServerItem
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class BondRepository private constructor(private val appContext: Context) {
    @Volatile
    private var api: ApiService

    companion object

    suspend fun auth(token: String): AuthResponse = authenticate(token)

    suspend fun loadProfile(accessToken: String? = null): ProfileState {
        val token = requireAccessToken(accessToken)
        return apiCall("loadProfile") { api.getProfile("Bearer $token") }
    }

    suspend fun loadProfileDetails(accessToken: String? = null): ProfileDetailsResponse {
        val token = requireAccessToken(accessToken)
        return apiCall("loadProfileDetails") { api.getProfileDetails("Bearer $token") }
    }

    // Merges free and paid servers; falls back to the cache, then to a network error, when nothing loaded.
    suspend fun loadServers(accessToken: String? = null): List<ServerItem> = coroutineScope {
        // runCatching inside each async keeps one failure from cancelling the scope and the
        // sibling request.
        val freeDeferred = async { runCatching { fetchFreeServers() } }
        val tokenDeferred = async { runCatching { requireAccessToken(accessToken) } }

        val freeResult = freeDeferred.await()
        val tokenResult = tokenDeferred.await()

        val free = freeResult.getOrElse { emptyList() }
        val token = tokenResult.getOrNull()

        // A missing or blank token skips the paid request.
        val paid = if (token.isNullOrBlank()) {
            Result.success(emptyList())
        } else {
            runCatching { apiCall("loadServersPaid") { fetchPaidServers(token) } }
        }
        paid.exceptionOrNull()?.let { Log.e("BondRepo", "loadServers() paid servers failed", it) }
        val paidList = paid.getOrElse { emptyList() }

        Log.d(
            "BondRepo",
            "loadServers() free=${free.size}, paid=${paidList.size}, tokenPresent=${!token.isNullOrBlank()}"
        )

        // distinctBy keeps the first entry per id, so a free server wins over a paid one with the
        // same id. A null rank sorts last, and name then id make ties stable.
        val out = (free + paidList)
            .distinctBy { it.id }
            .sortedWith(compareByDescending<ServerItem> { it.network_rank ?: Int.MIN_VALUE }.thenBy { it.name }.thenBy { it.id })

        // An empty merge never overwrites the cache.
        if (out.isNotEmpty()) {
            saveServersCache(out)
            return@coroutineScope out
        }
        val cached = loadServersCache()
        if (cached.isNotEmpty()) {
            Log.w("BondRepo", "loadServers(): using cached list size=${cached.size}")
            return@coroutineScope cached
        }
        // Only a network-like error is thrown, checked in order free, token, paid. Any other
        // failure ends in an empty list.
        val pickedError = listOfNotNull(freeResult.exceptionOrNull(), tokenResult.exceptionOrNull(), paid.exceptionOrNull())
            .firstOrNull { isNetworkLike(it) }
        if (pickedError != null) throw asSafeApiException(pickedError)
        emptyList()
    }

}
