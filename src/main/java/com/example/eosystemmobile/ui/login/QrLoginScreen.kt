/*
 * Renders a centered login screen that offers two ways to supply a pairing code: a scan button
 * handled by the caller, or a typed code sent on by a second button. startQrScan opens the barcode
 * library's capture screen for a result.
 */
package com.example.eosystemmobile.ui.login

import android.app.Activity
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.journeyapps.barcodescanner.CaptureActivity

@Composable
fun QrLoginScreen(onScanClick: () -> Unit, onManualSubmit: (String) -> Unit) {
    // Kept only with remember, so typed text is lost if the activity is recreated.
    var code by remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Button(onClick = onScanClick) {
            Text("QR Kod Oku")
        }
        OutlinedTextField(value = code, onValueChange = { code = it }, label = { Text("Eşleştirme kodu") })
        // Sends the text exactly as typed, including an empty string, with no trimming or
        // validation.
        Button(onClick = { onManualSubmit(code) }) {
            Text("Kodu Gönder")
        }
    }
}

fun startQrScan(activity: Activity) {
    val intent = Intent(activity, CaptureActivity::class.java)
    // The host activity must match request code 1001 when the scan result comes back.
    activity.startActivityForResult(intent, 1001)
}
