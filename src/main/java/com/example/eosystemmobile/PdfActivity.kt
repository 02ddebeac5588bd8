package com.example.eosystemmobile

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import java.net.URLEncoder

class PdfActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a pdfUrl extra the activity returns before setting any content view.
        val pdfUrl = intent.getStringExtra("pdfUrl") ?: return

        val webView = WebView(this)
        setContentView(webView)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        // A plain WebViewClient keeps link navigation inside this WebView.
        webView.webViewClient = WebViewClient()

        // The PDF is displayed through the embedded Google Docs viewer; pdfUrl is encoded so that its
        // own '?', '&' or '#' does not split the viewer's query string.
        val finalUrl =
            "https://docs.google.com/gview?embedded=true&url=${URLEncoder.encode(pdfUrl, "UTF-8")}"

        webView.loadUrl(finalUrl)
    }
}
