/*
 * Shows a PDF in Compose through a platform WebView that opens the Google Docs embedded viewer
 * with the encoded PDF address as its url parameter. AndroidView builds the view from a remembered
 * factory, whose client only logs page start, finish and errors.
 */
package com.example.eosystemmobile

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

import java.net.URLEncoder

@Composable
fun PdfWebScreen(
    pdfUrl: String
) {
    val context = LocalContext.current

    // Encoding stops '?', '&' or '#' in pdfUrl from splitting the viewer query; '&' becomes %26
    // and a space becomes '+'.
    val encodedUrl =
        URLEncoder.encode(pdfUrl, "UTF-8")

    val googleViewerUrl =
        "https://docs.google.com/gview?embedded=true&url=$encodedUrl"

    // Keyed on context and viewer URL, so recompositions reuse one factory until either changes.
    val factory = remember(context, googleViewerUrl) {
        { _: Context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true


                webViewClient = object : WebViewClient() {

                    override fun onPageStarted(
                        view: WebView?,
                        url: String?,
                        favicon: Bitmap?
                    ) {
                        Log.d("WEBVIEW", "Başladı: $url")
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        Log.d("WEBVIEW", "Bitti: $url")
                    }

                    override fun onReceivedError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        error: WebResourceError?
                    ) {
                        Log.e("WEBVIEW", "HATA: ${error?.description}")
                    }
                }

                // Called after the settings and client are set, so the first load is logged.
                loadUrl(googleViewerUrl)
            }
        }
    }

    AndroidView(
        factory = factory
    )
}
