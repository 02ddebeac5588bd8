package com.example.eosystemmobile.ui.login

import android.app.Activity
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.journeyapps.barcodescanner.CaptureActivity

@Composable
fun QrLoginScreen(activity: Activity) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Button(onClick = {
            startQrScan(activity)
        }) {
            Text("QR Kod Oku")
        }
    }
}

fun startQrScan(activity: Activity) {
    val intent = Intent(activity, CaptureActivity::class.java)
    // The scan result comes back to this activity's onActivityResult with request code 1001, so
    // any handler there must check for this same code.
    activity.startActivityForResult(intent, 1001)
}
