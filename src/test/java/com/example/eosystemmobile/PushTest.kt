/*
 * Checks that a push with a title and body is posted on channel eosystem_channel, and that an
 * empty push falls back to EOSystem and Yeni bildirim. It also checks that a push makes the open
 * list fetch again.
 */
package com.example.eosystemmobile

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest : AppTestBase() {

    private fun push(vararg extras: Pair<String, String>) {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT")
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        // The service base class turns the intent's string extras into the message data, and
        // startCommand runs it at once.
        Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun pushIsShownAndRefreshesTheOpenList() {
        launch(pairedClientId = 7)
        waitForText("Onayınızı bekleyen talep")
        server.addNotification(JsonObject().apply {
            addProperty("id", 106)
            addProperty("clientId", 7)
            addProperty("kod", 23)
            addProperty("title", "Ödeme talebi kapandı")
            addProperty("unvan", "Muhasebe")
        })
        push("title" to "Yeni talep", "body" to "Ödeme talebi kapandı")
        Thread.sleep(5) // the notification's id is the time in milliseconds
        push()

        // The server's new notification can only show after a re-fetch, and nothing but the pushes
        // asks for one here.
        waitForText("Ödeme talebi kapandı")
        val context = ApplicationProvider.getApplicationContext<Context>()
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        // Compared as a set, so posting order does not matter, but both pushes must remain as
        // separate notifications.
        assertEquals(setOf("Yeni talep" to "Ödeme talebi kapandı", "EOSystem" to "Yeni bildirim"),
            posted.map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT) }.toSet())
        assertEquals("eosystem_channel", posted.first().channelId)
    }
}
