/*
 * Handles incoming push messages by reading the title and body from the data payload, posting a
 * system notification, and then sending an in-app broadcast. onMessageReceived drives this flow.
 * It falls back to fixed texts when either key is missing, then calls showNotification, then sends
 * a broadcast scoped to this package.
 */
package com.example.eosystemmobile

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // 1. Bildirim verisini al
        val title = message.data["title"] ?: "EOSystem"
        val body = message.data["body"] ?: "Yeni bildirim"

        // 2. Notification oluştur
        showNotification(title, body)

        // 3. UI'yi güncelle
        val intent = Intent("NEW_NOTIFICATION") // custom broadcast
        // Limiting the broadcast to this package keeps other apps from receiving it.
        intent.setPackage(packageName)
        sendBroadcast(intent)
    }

    fun showNotification(title: String, body: String) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "eosystem_channel"

        // NotificationChannel exists only from API 26 onward, so older devices post to the channel
        // id without creating a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "EOSystem Bildirim", NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }

        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setAutoCancel(true)
            .build()

        // The truncated millisecond clock is used as the id, so successive notifications normally
        // get different ids and do not replace each other.
        notificationManager.notify(System.currentTimeMillis().toInt(), notification)
    }
}
