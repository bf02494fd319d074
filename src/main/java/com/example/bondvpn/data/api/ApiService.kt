/*
 * Declares the backend's mobile HTTP API as a Retrofit interface that ApiFactory turns into a live
 * client, with Gson mapping JSON request and response bodies to the model classes. Every method is
 * a suspend function, so callers run it from a coroutine, and a non-2xx reply is thrown as an
 * HttpException rather than returned. Authenticated calls take the Authorization value as a plain
 * string that is sent verbatim. The auth, public billing, free server and config, session-start
 * and routing endpoints send no such header.
 */
package com.example.bondvpn.data.api

import com.example.bondvpn.data.model.AuthRequest
import com.example.bondvpn.data.model.AuthResponse
import com.example.bondvpn.data.model.BillingPlansResponse
import com.example.bondvpn.data.model.BillingPurchaseCreateRequest
import com.example.bondvpn.data.model.BillingPurchaseCreateResponse
import com.example.bondvpn.data.model.BillingPurchaseStatusResponse
import com.example.bondvpn.data.model.ConfigResponse
import com.example.bondvpn.data.model.FreeMeResponse
import com.example.bondvpn.data.model.FreePingRequest
import com.example.bondvpn.data.model.FreePingResponse
import com.example.bondvpn.data.model.ProfileDetailsResponse
import com.example.bondvpn.data.model.ProfileState
import com.example.bondvpn.data.model.PushRegisterTokenRequest
import com.example.bondvpn.data.model.PushRegisterTokenResponse
import com.example.bondvpn.data.model.RedeemReferralRequest
import com.example.bondvpn.data.model.RedeemReferralResponse
import com.example.bondvpn.data.model.ReferralInfo
import com.example.bondvpn.data.model.ReferralMoneyState
import com.example.bondvpn.data.model.ReferralPayoutRequest
import com.example.bondvpn.data.model.ReferralPayoutResponse
import com.example.bondvpn.data.model.RoutingRules
import com.example.bondvpn.data.model.ServerItem
import com.example.bondvpn.data.model.ServerSelectRequest
import com.example.bondvpn.data.model.ServerSelectResponse
import com.example.bondvpn.data.model.SessionStartRequest
import com.example.bondvpn.data.model.SessionStartResponse
import com.example.bondvpn.data.model.SupportAttachmentUploadResponse
import com.example.bondvpn.data.model.SupportCreateRequest
import com.example.bondvpn.data.model.SupportCreateResponse
import com.example.bondvpn.data.model.SupportReplyRequest
import com.example.bondvpn.data.model.SupportReplyResponse
import com.example.bondvpn.data.model.SupportTicketDetailResponse
import com.example.bondvpn.data.model.SupportTicketsResponse
import com.example.bondvpn.data.model.SupportUnreadResponse
import com.example.bondvpn.data.model.VpnEventResponse
import com.example.bondvpn.vpn.NetworkVpnEventPayload
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Streaming

/**
 * Each path is relative and resolves against the factory's base URL. A leading slash added here
 * would drop any path segments that base URL carries.
 */
interface ApiService {

    /**
     * Sends no Authorization header, so it can run before any header value is available.
     */
    @POST("api/mobile/auth")
    suspend fun auth(@Body body: AuthRequest): AuthResponse

    @GET("api/mobile/profile")
    suspend fun getProfile(
        @Header("Authorization") authHeader: String
    ): ProfileState

    @GET("api/mobile/profile/details")
    suspend fun getProfileDetails(
        @Header("Authorization") authHeader: String
    ): ProfileDetailsResponse

    @GET("api/mobile/referrals/me")
    suspend fun getReferralInfo(
        @Header("Authorization") authHeader: String
    ): ReferralInfo

    @POST("api/mobile/referrals/redeem")
    suspend fun redeemReferral(
        @Header("Authorization") authHeader: String,
        @Body body: RedeemReferralRequest
    ): RedeemReferralResponse

    @GET("api/mobile/referrals/money/me")
    suspend fun getReferralMoney(
        @Header("Authorization") authorization: String
    ): ReferralMoneyState

    @POST("api/mobile/referrals/money/withdraw")
    suspend fun requestReferralPayout(
        @Header("Authorization") authorization: String,
        @Body request: ReferralPayoutRequest
    ): ReferralPayoutResponse

    /**
     * Public endpoint with no Authorization header.
     */
    @GET("api/mobile/billing/plans")
    suspend fun getBillingPlansPublic(): BillingPlansResponse

    @POST("api/mobile/billing/purchase")
    suspend fun createBillingPurchase(
        @Header("Authorization") authHeader: String,
        @Body body: BillingPurchaseCreateRequest
    ): BillingPurchaseCreateResponse

    /**
     * invoiceId is a String, so Retrofit URL-encodes it. A value containing a slash becomes %2F
     * and stays within one path segment instead of adding levels.
     */
    @GET("api/mobile/billing/purchase/status/{invoiceId}")
    suspend fun getBillingPurchaseStatus(
        @Header("Authorization") authHeader: String,
        @Path("invoiceId") invoiceId: String
    ): BillingPurchaseStatusResponse

    @GET("api/mobile/support/unread")
    suspend fun getSupportUnread(
        @Header("Authorization") authHeader: String
    ): SupportUnreadResponse

    @GET("api/mobile/support/tickets")
    suspend fun getSupportTickets(
        @Header("Authorization") authHeader: String
    ): SupportTicketsResponse

    /**
     * Int ids are written with toString. For example, id 42 gives api/mobile/support/tickets/42.
     */
    @GET("api/mobile/support/tickets/{id}")
    suspend fun getSupportTicket(
        @Header("Authorization") authHeader: String,
        @Path("id") id: Int
    ): SupportTicketDetailResponse

    @POST("api/mobile/support/tickets")
    suspend fun createSupportTicket(
        @Header("Authorization") authHeader: String,
        @Body body: SupportCreateRequest
    ): SupportCreateResponse

    @POST("api/mobile/support/tickets/{id}/messages")
    suspend fun sendSupportMessage(
        @Header("Authorization") authHeader: String,
        @Path("id") id: Int,
        @Body body: SupportReplyRequest
    ): SupportReplyResponse

    /**
     * The RequestBody bypasses Gson and is sent as is, with its Content-Type taken from whatever
     * media type the caller set on it.
     */
    @POST("api/mobile/support/tickets/{id}/attachments")
    suspend fun uploadSupportAttachment(
        @Header("Authorization") authHeader: String,
        @Path("id") id: Int,
        @Body image: RequestBody
    ): SupportAttachmentUploadResponse

    @GET("api/mobile/support/tickets/{id}/attachments/{attachmentId}")
    @Streaming
    suspend fun downloadSupportAttachment(
        @Header("Authorization") authHeader: String,
        @Path("id") id: Int,
        @Path("attachmentId") attachmentId: Int
    ): ResponseBody

    /**
     * A null header is left out of the request.
     */
    @POST("api/mobile/push/register-token")
    suspend fun registerPushToken(
        @Header("Authorization") accessTokenHeader: String?,
        @Body request: PushRegisterTokenRequest
    ): PushRegisterTokenResponse

    /**
     * Gson reads a top-level JSON array into the list, and an empty array gives an empty list.
     */
    @GET("api/mobile/servers")
    suspend fun getServers(
        @Header("Authorization") authHeader: String
    ): List<ServerItem>

    /**
     * Neither this nor getFreeServers sends an Authorization header.
     */
    @GET("api/mobile/free/server")
    suspend fun getFreeServer(): ServerItem

    @GET("api/mobile/free/servers")
    suspend fun getFreeServers(): List<ServerItem>

    @GET("api/mobile/free/me")
    suspend fun getFreeMe(
        @Header("Authorization") authHeader: String
    ): FreeMeResponse

    /**
     * The nullable header follows the same rule as registerPushToken, so the ping can go out with
     * or without a header value.
     */
    @POST("api/mobile/free/ping")
    suspend fun pingFree(
        @Header("Authorization") authHeader: String?,
        @Body body: FreePingRequest
    ): FreePingResponse

    /**
     * Sends no header, so everything the server receives comes from the request body.
     */
    @POST("api/mobile/session/start")
    suspend fun startSession(
        @Body body: SessionStartRequest
    ): SessionStartResponse

    @POST("api/mobile/server/select")
    suspend fun selectServer(
        @Header("Authorization") authHeader: String,
        @Body body: ServerSelectRequest
    ): ServerSelectResponse

    /**
     * Requires both the header and a server id. The two free variants below use separate paths
     * with no header: one takes no id and one targets a given serverId.
     */
    @GET("api/mobile/config/{serverId}")
    suspend fun getConfig(
        @Header("Authorization") authHeader: String,
        @Path("serverId") serverId: Int
    ): ConfigResponse

    @GET("api/mobile/free/config")
    suspend fun getFreeConfig(): ConfigResponse

    @GET("api/mobile/free/config/{serverId}")
    suspend fun getFreeConfigByServerId(
        @Path("serverId") serverId: Int
    ): ConfigResponse

    /**
     * The payload type comes from the vpn package and is serialized by Gson like every other body
     * here.
     */
    @POST("api/mobile/vpn/event")
    suspend fun sendVpnEvent(
        @Header("Authorization") authHeader: String,
        @Body body: NetworkVpnEventPayload
    ): VpnEventResponse

    /**
     * The nullable return lets a 204 or 205 reply with no body yield null. Otherwise Retrofit's
     * suspend adapter would throw for a missing body.
     */
    @GET("api/mobile/routing-rules")
    suspend fun getRoutingRules(): RoutingRules?
}
