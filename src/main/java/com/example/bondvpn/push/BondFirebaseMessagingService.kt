/*
 * Handles push events from Firebase Cloud Messaging. A new token is sent to the backend on a
 * background coroutine, using a repository built for that call alone. An incoming message becomes
 * a local high-importance notification that opens MainActivity. That notification carries the push
 * route and, for support tickets, the ticket id as extras. The notification channel is created
 * again before each post.
 */
package com.example.bondvpn.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.example.bondvpn.MainActivity
import com.example.bondvpn.R
import com.example.bondvpn.data.repository.BondRepository
import com.example.bondvpn.data.storage.TokenStorage
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class BondFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * SupervisorJob keeps one failed token registration from cancelling later launches on this
     * scope, and IO suits the network call.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only the first 20 characters of the token reach the log.
        Log.d("BondPush", "FCM onNewToken() token=${token.take(20)}...")
        scope.launch {
            val tokenStorage = TokenStorage(applicationContext)
            val repository = BondRepository(applicationContext, tokenStorage, false)
            // A failed registration is logged and not retried here.
            runCatching { repository.registerPushToken(token) }
                .onFailure { error -> Log.e("BondPush", "onNewToken register failed", error) }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        // Title and body come first from the notification payload, then from the data map, then
        // from a fixed default.
        val title = message.notification?.title ?: data["title"] ?: "BondVPN"
        val body = message.notification?.body ?: data["body"] ?: "Новое уведомление"
        // A missing route becomes empty, so no push_route extra is attached.
        val route = data["route"] ?: ""
        showLocalNotification(title = title, body = body, route, ticketId = data["ticketId"])
    }

    private fun showLocalNotification(title: String, body: String, route: String, ticketId: String?) {
        createChannel()
        val openAppIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (route.isNotBlank()) {
                putExtra("push_route", route)
            }
            // The ticket id is attached only for the support_ticket route and only when it is not
            // blank.
            if (route == "support_ticket" && !ticketId.isNullOrBlank()) {
                putExtra("support_ticket_id", ticketId)
            }
        }
        // Support notifications get a request code per ticket, and others get one per title. With
        // FLAG_UPDATE_CURRENT, two pushes with the same title share one PendingIntent carrying the
        // newer extras. A support push with no ticket id hashes "support:null".
        val pendingIntent = PendingIntent.getActivity(
            this,
            if (route == "support_ticket") "support:$ticketId".hashCode() else title.hashCode(),
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        val manager = getSystemService(NotificationManager::class.java)
        // The id is the current time in milliseconds cut to Int, so each post usually appears as a
        // new notification instead of replacing an earlier one.
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }

    /**
     * Creating a channel whose id already exists does not change its importance, so calling this
     * before every post is harmless.
     */
    private fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH,
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    companion object {
        private const val CHANNEL_ID = "bondvpn_push"
        private const val CHANNEL_NAME = "BondVPN Push"
    }
}
