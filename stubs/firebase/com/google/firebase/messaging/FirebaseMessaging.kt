// Stand-in for Firebase Cloud Messaging, which can't be had here: a token made once and kept for
// the process, and topic subscriptions that complete at once. Not Google's code.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val fcmToken = "fcm-" + UUID.randomUUID()

    val token: Task<String>
        get() = Tasks.forResult(fcmToken)

    /**
     * The topic is ignored, and nothing is registered.
     */
    fun subscribeToTopic(topic: String): Task<Void> = Tasks.forResult(null)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
