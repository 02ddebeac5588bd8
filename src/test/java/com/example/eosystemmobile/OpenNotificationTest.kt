/*
 * Checks that the approval card's button opens WebActivity on a secure link handed out by the
 * server. It also checks that PdfActivity wraps a PDF link, percent-encoded, in the Google Docs
 * viewer address, and shows nothing when it gets no link.
 */
package com.example.eosystemmobile

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenNotificationTest : AppTestBase() {

    /**
     * Robolectric's WebView records the last loadUrl instead of rendering. This reads that record
     * from the activity's first content child, or gives null when that child is not a WebView.
     */
    private fun loadedUrl(activity: android.app.Activity): String? {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        return (content.getChildAt(0) as? WebView)?.let { shadowOf(it).lastLoadedUrl }
    }

    @Test
    fun approvalCardOpensItsSecureUrlInWebActivity() {
        launch(pairedClientId = 7)
        waitForText("Onaya Git")
        compose.onNodeWithText("Onaya Git").performClick()
        // peek leaves the started intent queued, so the next line can take it.
        waitFor { shadowOf(activity()).peekNextStartedActivity() != null }

        val intent = shadowOf(activity()).nextStartedActivity
        assertEquals(WebActivity::class.java.name, intent.component?.className)
        val url = intent.getStringExtra("url")!!
        assertTrue(url.startsWith(server.url + "secure/"))
        val web = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        assertEquals(url, loadedUrl(web))
        // The page is fetched directly, since the WebView renders nothing here; the server writes
        // the notification's title and message into it.
        val page = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(url).build()).execute().body!!.string()
        assertTrue(page.contains("Onayınızı bekleyen talep"))
    }

    @Test
    fun pdfActivityEncodesThePdfUrlForTheViewer() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val intent = Intent(context, PdfActivity::class.java).putExtra("pdfUrl", "https://files.example/a.pdf?id=5&v=2")
        val pdf = Robolectric.buildActivity(PdfActivity::class.java, intent).setup().get()
        // For example, ':' becomes %3A, '/' %2F, '?' %3F, '=' %3D and '&' %26, so the PDF's own
        // query stays inside the url parameter.
        assertEquals("https://docs.google.com/gview?embedded=true&url=https%3A%2F%2Ffiles.example%2Fa.pdf%3Fid%3D5%26v%3D2",
            loadedUrl(pdf))

        val empty = Robolectric.buildActivity(PdfActivity::class.java, Intent(context, PdfActivity::class.java)).setup().get()
        assertEquals(0, empty.findViewById<ViewGroup>(android.R.id.content)!!.childCount)
    }
}
