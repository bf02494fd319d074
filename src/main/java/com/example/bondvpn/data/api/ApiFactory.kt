/*
 * Builds one Retrofit ApiService over one OkHttpClient and caches both for the whole process.
 * create returns the cached service, building it on first use. recreate rebuilds both under the
 * same lock. evictConnections flushes the current client without replacing it.
 */
package com.example.bondvpn.data.api

import com.example.bondvpn.ServerUrls
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiFactory {
    private const val BASE_URL = "https://api.vpn-backend.example/"

    /**
     * Volatile so the unlocked reads in create and evictConnections see a fully assigned value.
     */
    @Volatile
    private var sharedClient: OkHttpClient? = null

    @Volatile
    private var sharedApi: ApiService? = null

    private val lock = Any()

    fun create(): ApiService {
        val existing = sharedApi
        if (existing != null) return existing
        // Checking again inside the lock stops two threads that both read null from building two
        // clients.
        return synchronized(lock) {
            sharedApi ?: buildNewApiLocked()
        }
    }

    fun recreate(): ApiService {
        return synchronized(lock) {
            // Calls still running on the old client are left to finish, and only its idle pooled
            // connections and cache are dropped.
            clearClientLocked(cancelRunningCalls = false)
            sharedClient = null
            sharedApi = null
            buildNewApiLocked()
        }
    }

    fun evictConnections() {
        // Takes no lock and returns at once before the first build. Each step is wrapped
        // separately, so one failure does not skip the rest.
        val client = sharedClient ?: return
        runCatching { client.dispatcher.cancelAll() }
        runCatching { client.connectionPool.evictAll() }
        runCatching { client.cache?.evictAll() }
    }

    private fun buildNewApiLocked(): ApiService {
        val client = buildClient()
        val api = Retrofit.Builder()
            .baseUrl(ServerUrls.of(BASE_URL))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
        sharedClient = client
        sharedApi = api
        return api
    }

    private fun buildClient(): OkHttpClient {
        val logging = HttpLoggingInterceptor().apply {
            redactHeader("Authorization")
            redactHeader("Cookie")
            redactHeader("Set-Cookie")
            level = HttpLoggingInterceptor.Level.NONE
        }

        // The 18 s call timeout caps the whole call, including retries allowed by
        // retryOnConnectionFailure, even when each phase stays within its own 8 s or 12 s limit.
        return OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .callTimeout(18, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(logging)
            .build()
    }

    private fun clearClientLocked(cancelRunningCalls: Boolean) {
        val client = sharedClient ?: return
        if (cancelRunningCalls) {
            runCatching { client.dispatcher.cancelAll() }
        }
        runCatching { client.connectionPool.evictAll() }
        runCatching { client.cache?.evictAll() }
    }
}
