/*
 * Checks the start-up update check against the version AlertsServer reports. By default there is
 * no dialog or download. An optional update gets a dialog with a Later button, and a forced one
 * gets a non-cancellable dialog without it. When minVersion is above the installed version, the
 * download starts with no dialog. The download id must be kept in the "update" preferences under
 * downloadId. Progress shows as İndiriliyor... %N until the download finishes or is removed.
 */
package com.example.eosystemmobile

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.view.View
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class UpdateTest : AppTestBase() {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val downloads get() = shadowOf(context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    private fun updateDialog(): AlertDialog {
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    /**
     * A Later button that is missing or not visible counts as not shown.
     */
    private fun laterButtonShown(dialog: AlertDialog) = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.visibility == View.VISIBLE

    @Test
    fun sameVersionShowsNoDialog() {
        launch()
        waitForText("QR Kod Oku")
        // An absent dialog cannot be waited for, so the test gives the version request a second to
        // return first.
        Thread.sleep(1000)
        compose.waitForIdle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(0, downloads.requestCount)
    }

    @Test
    fun newerVersionOffersTheUpdateAndShowsTheDownload() {
        server.setVersion(versionCode = 5, minVersion = 1, forceUpdate = false)
        launch()
        val dialog = updateDialog()
        assertTrue(laterButtonShown(dialog))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { downloads.requestCount == 1 }

        val id = context.getSharedPreferences("update", Context.MODE_PRIVATE).getLong("downloadId", -1)
        val request = shadowOf(downloads.getRequest(id))
        // The server turns the relative apkUrl into a full one on its own address, and the app
        // must download exactly that.
        assertEquals(server.url + "files/eosystem-5.apk", request.uri.toString())
        waitForText("İndiriliyor... %0")

        request.setTotalSize(1000)
        request.setBytesSoFar(400)
        // 400 of 1000 bytes is 40 percent, shown as %40.
        waitForText("İndiriliyor... %40")
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL)
        waitFor { !hasText("İndiriliyor") }
    }

    @Test
    fun forcedUpdateCannotBePutOff() {
        server.setVersion(versionCode = 5, minVersion = 1, forceUpdate = true)
        launch()
        val dialog = updateDialog()
        assertFalse(laterButtonShown(dialog))
        assertFalse(shadowOf(dialog).isCancelable)
    }

    @Test
    fun minimumVersionAboveInstalledDownloadsAtOnce() {
        server.setVersion(versionCode = 6, minVersion = 5, forceUpdate = true)
        launch()
        // minVersion 5 is above the installed version, so the download starts without asking.
        waitFor { downloads.requestCount == 1 }
        waitForText("İndiriliyor")
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // Cancelling the download from its notification removes it, and the overlay goes away.
        val id = context.getSharedPreferences("update", Context.MODE_PRIVATE).getLong("downloadId", -1)
        (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).remove(id)
        waitFor { !hasText("İndiriliyor") }
    }
}
