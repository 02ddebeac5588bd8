/*
 * Loads the intent's "url" extra in a full-screen WebView with JavaScript and DOM storage on; with
 * no extra, it sets no content.
 */
package com.example.eosystemmobile

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class WebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val url = intent.getStringExtra("url") ?: return

        val webView = WebView(this)
        setContentView(webView)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Keeps followed links inside this WebView rather than passing them to an outside browser.
        webView.webViewClient = WebViewClient()

        webView.loadUrl(url)
    }
}
