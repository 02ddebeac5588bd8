/*
 * Gives each Robolectric test its own AlertsServer on a free loopback port and the app's
 * "MyAppPrefs" preferences. It also supplies helpers that start MainActivity, optionally already
 * paired, and that poll the Compose tree until a condition or a text holds.
 */
package com.example.eosystemmobile

import alertsstub.AlertsServer
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.annotation.Config

/** Starts the stand-in alerts server, points the app at it and launches MainActivity as the launcher would. */
@Config(qualifiers = "w411dp-h1600dp")
abstract class AppTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()
    val server = AlertsServer()
    lateinit var scenario: ActivityScenario<MainActivity>
    val prefs = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)

    @Before
    fun pointAtServer() {
        // RetrofitClient reads this property on every access to api, so calls made after this
        // point go to this test's server.
        System.setProperty("eosystem.api", server.url)
    }

    @After
    fun stop() {
        if (::scenario.isInitialized) scenario.close()
        server.close()
    }

    fun launch(pairedClientId: Int? = null) {
        // commit writes at once, so MainActivity sees the pairing when it starts.
        if (pairedClientId != null) prefs.edit().putBoolean("paired", true).putInt("clientId", pairedClientId).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun activity(): MainActivity {
        lateinit var current: MainActivity
        scenario.onActivity { current = it }
        return current
    }

    /**
     * Polls for up to 10 seconds, letting Compose go idle before each check, and fails the test on
     * timeout.
     */
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    fun waitForText(text: String) = waitFor { hasText(text) }

    fun hasText(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}
