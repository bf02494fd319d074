package com.example.bondvpn.data.repository

import com.example.bondvpn.data.api.ApiService
import com.example.bondvpn.data.model.RedeemReferralRequest
import com.example.bondvpn.data.model.RedeemReferralResponse
import com.example.bondvpn.data.model.SupportCreateRequest
import com.example.bondvpn.data.model.SupportCreateResponse
import com.example.bondvpn.data.model.SupportReplyRequest
import com.example.bondvpn.data.model.SupportReplyResponse
import com.example.bondvpn.data.model.SupportTicketDetailResponse
import com.example.bondvpn.data.model.SupportTicketsResponse
import com.example.bondvpn.data.model.SupportUnreadResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class BondRepository {
    /**
     * Volatile makes a newly assigned client visible to other threads; reading it before
     * assignment throws UninitializedPropertyAccessException.
     */
    @Volatile
    private lateinit var api: ApiService

    suspend fun redeemReferral(code: String): RedeemReferralResponse {
        val token = requireFreshAccessToken()
        // Trimming keeps pasted spaces out of the request; an all-space code still goes out as an
        // empty string.
        return api.redeemReferral("Bearer $token", RedeemReferralRequest(code.trim()))
    }

    suspend fun getSupportTickets(): SupportTicketsResponse = supportRead { token -> api.getSupportTickets(token) }

    suspend fun getSupportUnread(): SupportUnreadResponse = supportRead { token -> api.getSupportUnread(token) }

    suspend fun getSupportTicket(id: Int): SupportTicketDetailResponse = supportRead { token -> api.getSupportTicket(token, id) }

    suspend fun createSupportTicket(subject: String, category: String, message: String): SupportCreateResponse {
        val token = requireFreshAccessToken()
        return api.createSupportTicket("Bearer $token", SupportCreateRequest(subject, category, message))
    }

    suspend fun sendSupportMessage(id: Int, message: String): SupportReplyResponse {
        val token = requireFreshAccessToken()
        return api.sendSupportMessage("Bearer $token", id, SupportReplyRequest(message))
    }

    suspend fun uploadSupportAttachment(id: Int, bytes: ByteArray, mime: String): Boolean {
        // Attachments must be non-empty images of at most 3 MB
        require(bytes.isNotEmpty() && bytes.size <= 3_145_728) { "Изображение должно быть не больше 3 МБ" }
        // Checked after the size rule, so an empty or oversized file fails on size first. Only
        // these three exact strings pass, so "image/jpg" or a type with parameters is refused.
        require(mime in listOf("image/jpeg", "image/png", "image/webp")) { "Неподдерживаемое изображение" }
        val token = requireAccessToken()
        val body = bytes.toRequestBody(mime.toMediaType())
        // Only the server's ok flag is returned, so a refused upload yields false rather than
        // throwing.
        return api.uploadSupportAttachment("Bearer $token", id, body).ok
    }

    companion object
}
