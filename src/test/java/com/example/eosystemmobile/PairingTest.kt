/*
 * Drives pairing from the login screen against AlertsServer: typing a code, scanning a QR link
 * that carries one, and the toasts for an invalid, used, unknown or unreachable code. A good pair
 * must save paired, clientId and userName, and send the code with a non-empty FCM token. Failures
 * leave the app unpaired on the login screen.
 */
package com.example.eosystemmobile

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.eosystemmobile.network.RetrofitClient
import com.example.eosystemmobile.network.models.PairRequest
import com.journeyapps.barcodescanner.CaptureActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PairingTest : AppTestBase() {
    /**
     * Must be one of the server's pairingCodes, which the server looks up in lower case.
     */
    private val code = "3f6c2a8e-5b1d-4c7e-9a2f-1d8e4b6c7a90"

    private fun submit(text: String) {
        // onNode needs exactly one text field on screen, or it fails.
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNodeWithText("Kodu Gönder").performClick()
    }

    private fun waitForToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun typedCodePairsAndShowsTheList() {
        launch()
        waitForText("QR Kod Oku")
        submit(code)
        waitForText("Avans talebiniz onayda")
        assertTrue(prefs.getBoolean("paired", false))
        assertEquals(7, prefs.getInt("clientId", 0))
        assertEquals("Ayşe Yılmaz", prefs.getString("userName", null))
        assertEquals(code, server.pairedDevices.single().get("token").asString)
        assertTrue(server.pairedDevices.single().get("fcmToken").asString.isNotEmpty())
    }

    @Test
    fun scanButtonStartsTheScannerAndItsResultPairs() {
        launch()
        compose.onNodeWithText("QR Kod Oku").performClick()
        val scan = shadowOf(activity()).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, scan.intent.component?.className)
        assertEquals(1001, scan.requestCode)
        // The scanned text is a link whose token parameter holds the code. Pairing still succeeds,
        // so the app takes the code out of the link.
        shadowOf(activity()).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", "https://eosystem.example/pair?token=$code"))
        waitForText("Avans talebiniz onayda")
        assertEquals(7, prefs.getInt("clientId", 0))
    }

    @Test
    fun badCodesShowTheirMessageAndStayOnTheLoginScreen() {
        launch()
        submit("abc")
        waitForToast("Geçersiz QR")
        assertTrue(server.pairedDevices.isEmpty())

        val usedCode = "8b1e4d2c-7a3f-4e6b-b5c9-2f0a1e3d4c5b"
        // Pairing usedCode here first marks it used on the server, so the app's own attempt gets
        // success false with status 200.
        runBlocking { RetrofitClient.api.pairDevice(PairRequest(usedCode, "fcm", "android", "other phone", "1")) }
        submit(usedCode)
        waitForToast("Hata oluştu")

        submit("00000000-0000-0000-0000-000000000000")
        waitForToast("Eşleştirme kodu bulunamadı")

        // With the server stopped, the request cannot connect; the expected toast contains the
        // server's loopback address.
        server.close()
        submit(code)
        waitFor { ShadowToast.getTextOfLatestToast().orEmpty().contains("127.0.0.1") }

        assertTrue(hasText("QR Kod Oku"))
        assertEquals(false, prefs.getBoolean("paired", false))
    }
}
