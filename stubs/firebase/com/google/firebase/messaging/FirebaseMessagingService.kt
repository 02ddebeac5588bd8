// Stand-in for Firebase Cloud Messaging's service: started with the MESSAGING_EVENT intent, as the
// push service would start it, it hands the intent's extras to onMessageReceived. Not Google's code.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "com.google.firebase.MESSAGING_EVENT") {
            val extras = intent.extras ?: Bundle()
            // This runs on the starting thread, whereas Firebase uses a worker thread.
            onMessageReceived(RemoteMessage(extras.keySet().associateWith { extras.getString(it) ?: "" }))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val data: Map<String, String>)
