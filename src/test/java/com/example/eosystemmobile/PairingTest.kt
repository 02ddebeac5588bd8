package com.example.eosystemmobile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingTest : AppTestBase() {
    private val code = "3f6c2a8e-5b1d-4c7e-9a2f-1d8e4b6c7a90"

    private fun submit(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("Kodu Gönder").performClick()
    }

    @Test
    fun typedCodePairsAndShowsTheList() {
        launch()
        waitForText("QR Kod Oku")
        submit(code)
        waitForText("Avans talebiniz onayda")
        assertTrue(prefs.getBoolean("paired", false))
        assertEquals(7, prefs.getInt("clientId", 0))
        assertEquals("Ayşe Yılmaz", prefs.getString("userName", null))
        assertEquals(1, server.pairedDevices.size)
    }
}
