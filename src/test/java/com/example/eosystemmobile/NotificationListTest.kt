/*
 * Checks client 7's list against AlertsServer: the three kinds of card, fetching again on
 * pull-down and on resume, and that a swiped-away simple card is reported read and stays gone.
 * Notifications added to the server later only appear once the app fetches the pending list again.
 */
package com.example.eosystemmobile

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.Lifecycle
import com.google.gson.JsonObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationListTest : AppTestBase() {

    /**
     * kod 23 is non-zero, so the item enters NotificationList's status map under onayNo 3000 + id;
     * for example, id 104 gives 3104.
     */
    private fun notification(id: Int, title: String) = JsonObject().apply {
        addProperty("id", id)
        addProperty("clientId", 7)
        addProperty("kod", 23)
        addProperty("onayNo", 3000 + id)
        addProperty("title", title)
        addProperty("unvan", "Muhasebe")
    }

    @Test
    fun pairedClientSeesItsPendingNotificationsAsTheThreeCards() {
        launch(pairedClientId = 7)
        waitForText("Hasan Kaya")
        assertTrue(hasText("Satın alma talebi reddedildi"))
        assertTrue(hasText("Tüm Listeyi Gör"))
        assertTrue(hasText("Zeynep Çelik"))
        assertTrue(hasText("Onayınızı bekleyen talep"))
        assertTrue(hasText("Onaya Git"))
        assertFalse(hasText("İzin talebi"))
    }

    @Test
    fun pullingDownAndComingBackFetchTheListAgain() {
        launch(pairedClientId = 7)
        waitForText("Onayınızı bekleyen talep")
        server.addNotification(notification(104, "Fatura onaylandı"))
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        waitForText("Fatura onaylandı")

        server.addNotification(notification(105, "Sözleşme imzalandı"))
        // Dropping to STARTED and coming back sends ON_PAUSE and then ON_RESUME, and the resume
        // makes NotificationList refresh.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText("Sözleşme imzalandı")
    }

    @Test
    fun swipingASimpleCardAwayMarksItRead() {
        launch(pairedClientId = 7)
        waitForText("Satın alma talebi reddedildi")
        compose.onNodeWithText("Satın alma talebi reddedildi").performTouchInput { swipeLeft() }
        waitFor { server.isRead(101) && !hasText("Satın alma talebi reddedildi") }

        // The second launch passes no client, so it relies on the saved pairing. The server leaves
        // read ids out of the pending list, so the swiped card must not come back.
        scenario.close()
        launch()
        waitForText("Onayınızı bekleyen talep")
        assertFalse(hasText("Satın alma talebi reddedildi"))
    }
}
