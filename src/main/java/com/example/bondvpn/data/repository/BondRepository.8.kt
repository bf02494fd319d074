package com.example.bondvpn.data.repository

import android.util.Log
import com.example.bondvpn.data.api.ApiFactory
import com.example.bondvpn.data.api.ApiService
import com.example.bondvpn.data.model.ServerItem
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.delay
import org.json.JSONObject
import retrofit2.HttpException

class BondRepository {
    /**
     * Volatile because a failing call may swap in a recreated client while other coroutines keep
     * using it.
     */
    @Volatile private var api: ApiService = ApiFactory.api

    // Attachments larger than 3 MiB are rejected, both by declared length and by actual size.
    suspend fun downloadSupportAttachment(id: Int, attachmentId: Int): ByteArray {
        // contentLength() is -1 when the length is unknown, which passes the first check, so the
        // size is checked again after reading.
        val token = requireAccessToken(); return api.downloadSupportAttachment("Bearer $token", id, attachmentId).use { body -> check(body.contentLength() <= 3_145_728L) { "Файл слишком большой" }; val bytes = body.bytes(); require(bytes.size <= 3_145_728) { "Файл слишком большой" }; bytes }
    }

    private suspend fun requireAccessToken(providedToken: String? = null): String =
        ensureSessionToken(providedToken) ?: error("Access token отсутствует")

    // Server 999 counts as free regardless of its flag.
    fun ServerItem.isActuallyFree(): Boolean = isFree || id == 999

    /**
     * Only a network-like failure on the first attempt is retried, after rebuilding the client and
     * waiting 350 ms. Any other failure, or a second failure, is thrown at once.
     */
    private suspend fun <T> apiCall(name: String, block: suspend () -> T): T {
        var lastError: Throwable? = null
        repeat(2) { attempt ->
            try {
                return block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                lastError = e
                val likelyNetwork = attempt < 1 && isNetworkLike(e)
                if (likelyNetwork) {
                    Log.w("BondRepo", "$name network failure attempt=${attempt + 1}/2; recreate OkHttp/Retrofit")
                    api = ApiFactory.recreate()
                    delay(350)
                } else {
                    Log.e("BondRepo", "$name failed attempt=${attempt + 1}", e)
                    throw asSafeApiException(e)
                }
            }
        }
        throw asSafeApiException(lastError ?: IllegalStateException("Нет подключения к интернету"))
    }

    private fun asSafeApiException(t: Throwable): Throwable = when {
        t is CancellationException -> t
        isFreeFlowServerError(t) -> t
        isNetworkLike(t) -> IllegalStateException("Нет подключения к интернету", t)
        else -> t
    }

    private fun isNetworkLike(t: Throwable): Boolean {
        // Free-flow errors are excluded first so they are never retried or turned into the generic
        // offline message.
        if (isFreeFlowServerError(t)) return false
        return isNetworkProblem(t) || isServerUnavailableHttp(t) || isNetworkErrorMessage(t.message)
    }

    private fun isNetworkProblem(t: Throwable): Boolean =
        t is UnknownHostException ||
            t is SocketTimeoutException ||
            t is ConnectException ||
            t is SSLException ||
            t is IOException ||
            t.cause?.let(::isNetworkProblem) == true

    private fun isServerUnavailableHttp(t: Throwable): Boolean {
        val code = when {
            t is HttpException -> t.code()
            t.cause is HttpException -> (t.cause as HttpException).code()
            else -> null
        }
        return code == 502 || code == 503 || code == 504
    }

    private fun isFreeFlowServerError(t: Throwable): Boolean {
        val message = extractBackendErrorMessage(t)
        if (isFreeFlowServerMessage(message)) return true
        if (isFreeFlowServerMessage(t.message)) return true
        return isFreeFlowServerMessage(t.cause?.message)
    }

    private fun extractBackendErrorMessage(t: Throwable): String? {
        val httpException = t as? HttpException ?: t.cause as? HttpException ?: return null
        // The error body is read inside runCatching, so a read failure falls back to the HTTP
        // status message.
        val body = runCatching { httpException.response()?.errorBody()?.string() }.getOrNull()?.trim().orEmpty()
        if (body.isBlank()) return httpException.message()
        return runCatching {
            val json = JSONObject(body)
            // Tries "message", then "error", then "detail". Non-JSON or empty fields fall back to
            // the first 240 characters of the raw body.
            json.optString("message", "").ifBlank { json.optString("error", "") }.ifBlank { json.optString("detail", "") }
        }.getOrNull()?.trim().orEmpty().ifBlank { body.take(240) }
    }

    private fun isFreeFlowServerMessage(message: String?): Boolean {
        // Matching ignores case, and a null message never matches.
        val value = (message ?: "").lowercase()
        return value.contains("free server must be used through free flow") ||
            value.contains("must be used through free flow") ||
            (value.contains("free flow") && value.contains("free server"))
    }

}
