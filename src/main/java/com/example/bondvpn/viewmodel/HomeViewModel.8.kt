package com.example.bondvpn.viewmodel

import androidx.lifecycle.ViewModel
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import retrofit2.HttpException

class HomeViewModel : ViewModel() {

    companion object

    private fun isNetworkProblem(error: Throwable): Boolean {
        // Every listed type is an IOException, so the last branch alone decides the result.
        // Retrofit's HttpException is not an IOException, so it falls to else, and the cause chain
        // is searched recursively until a cause is null.
        return when (error) {
            is UnknownHostException,
            is SocketTimeoutException,
            is ConnectException,
            is SSLException,
            is IOException -> true
            else -> error.cause?.let { isNetworkProblem(it) } == true
        }
    }

    /** 502/503/504 — сервер или шлюз временно недоступны. */
    private fun isServerUnavailableHttp(error: Throwable): Boolean {
        // Only the error and its direct cause are checked. A more deeply wrapped HttpException, or
        // no HttpException at all, gives a null code and false.
        val code = (error as? HttpException)?.code()
            ?: (error.cause as? HttpException)?.code()
        return code == 502 || code == 503 || code == 504
    }

    private fun isNetworkErrorMessage(value: String?): Boolean =
        isNetworkErrorText(value.orEmpty())

    private fun isFreeFlowServerError(error: Throwable?): Boolean {
        if (error == null) return false
        // The backend error body is checked before the throwable's own message, and a match in
        // either one is enough.
        val responseMessage = extractBackendErrorMessage(error)
        if (isFreeFlowServerMessage(responseMessage)) return true
        return isFreeFlowServerMessage(error.message)
    }

    private fun isFreeFlowServerMessage(value: String?): Boolean {
        // Matching ignores case, and null or blank text always returns false.
        val text = value.orEmpty().trim().lowercase()
        if (text.isBlank()) return false
        return text.contains("free server must be used through free flow") ||
            text.contains("must be used through free flow") ||
            (text.contains("free flow") && text.contains("free server"))
    }

    private fun isConnectedStatus(value: String): Boolean {
        val text = value.lowercase()
        // "disconnected" contains "connected", so this check must come first or a disconnected
        // status would read as connected.
        if (isDisconnectedStatus(value)) return false
        if (isConnectingStatus(value)) return false
        return text.contains("подключено") || text.contains("connected")
    }

    private fun isConnectingStatus(value: String): Boolean {
        val text = value.lowercase()
        if (isDisconnectedStatus(value)) return false
        // "подключено", or "connected" without "connecting", means the connection is already up,
        // so it is not counted as connecting.
        if (text.contains("подключено")) return false
        if (text.contains("connected") && !text.contains("connecting")) return false
        return text.contains("подключение") ||
            text.contains("connecting") ||
            text.contains("запуск") ||
            text.contains("создаю") ||
            text.contains("готовлю") ||
            text.contains("подготавливаю") ||
            text.contains("starting")
    }

    private fun isDisconnectingStatus(value: String): Boolean {
        val text = value.lowercase()
        return text.contains("отключение") || text.contains("disconnecting")
    }

    private fun isDisconnectedStatus(value: String): Boolean {
        val text = value.lowercase()
        return text.contains("отключено") ||
            text.contains("disconnected") ||
            text.contains("stopped")
    }

    private fun isTechnicalStatus(value: String): Boolean {
        val text = value.lowercase()
        return text.contains("сеть изменилась") ||
            text.contains("network changed") ||
            text.contains("маршрутизация обновлена") ||
            text.contains("применяю маршрутизацию") ||
            text.contains("routing updated") ||
            text.contains("route updated") ||
            text.contains("config loaded") ||
            text.contains("конфиг загружен") ||
            text.contains("сессия создана") ||
            text.contains("профиль обновлён") ||
            text.contains("серверы загружены") ||
            text.contains("ads config") ||
            text.contains("remote rules saved") ||
            text.contains("underlying network") ||
            text.contains("network available") ||
            text.contains("network lost")
    }

    /**
     * Any network error text counts as user-facing, as do generic words such as "error" or
     * "failed" found anywhere.
     */
    private fun isUserFacingErrorText(value: String): Boolean {
        val text = value.lowercase()
        return isNetworkErrorText(value) ||
            isFreeFlowServerMessage(value) ||
            text.contains("ошибка") ||
            text.contains("не удалось") ||
            text.contains("нет подключения") ||
            text.contains("нет конфига") ||
            text.contains("server disabled") ||
            text.contains("server not found") ||
            text.contains("subscription inactive") ||
            text.contains("forbidden") ||
            text.contains("unauthorized") ||
            text.contains("failed") ||
            text.contains("error")
    }

    private fun isNetworkErrorText(value: String): Boolean {
        val text = value.lowercase()
        // Short substrings such as "ssl" or "timeout" also match inside longer words, e.g.
        // exception class names quoted in a message.
        return text.contains("нет подключения к интернету") ||
            text.contains("unknownhost") ||
            text.contains("unable to resolve host") ||
            text.contains("failed to connect") ||
            text.contains("connection refused") ||
            text.contains("connectexception") ||
            text.contains("sockettimeoutexception") ||
            text.contains("timeout") ||
            text.contains("timed out") ||
            text.contains("ssl") ||
            text.contains("ioexception") ||
            text.contains("java.net") ||
            text.contains("no address associated") ||
            text.contains("network unreachable") ||
            text.contains("no route to host") ||
            (text.contains("bondlab") && (text.contains("недоступ") || text.contains("не отвечает") || text.contains("не удалось")))
    }

}
