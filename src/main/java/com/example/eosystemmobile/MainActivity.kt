/*
 * Hosts the whole phone UI: it either pairs the device by QR code or shows the user's notification
 * list, with loading and update-download overlays on top. onCreate subscribes to the FCM topic,
 * registers a receiver for "NEW_NOTIFICATION" broadcasts, reads the "paired" flag, starts a
 * version check and a first fetch, then composes the screen from the ViewModel's flows. Pairing
 * runs from the CaptureActivity result (request code 1001) or manual entry, through handleQrResult
 * and sendPairRequest, to saveLoginState. That last step writes the session into SharedPreferences
 * and calls recreate(), so a fresh onCreate reads the new flag and shows the list.
 */
package com.example.eosystemmobile

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.example.eosystemmobile.network.RetrofitClient
import com.example.eosystemmobile.network.models.PairRequest
import com.example.eosystemmobile.ui.login.QrLoginScreen
import com.example.eosystemmobile.ui.theme.EOSystemMobileTheme
import com.example.eosystemmobile.util.DeviceUtil
import com.example.eosystemmobile.util.NotificationViewModel
import com.google.firebase.messaging.FirebaseMessaging
import com.journeyapps.barcodescanner.CaptureActivity
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class MainActivity : AppCompatActivity() {
    /**
     * Name of the SharedPreferences file shared by saveLoginState, onCreate and the composed UI;
     * the keys "paired" and "clientId" written here are read back there.
     */
    private val prefsName = "MyAppPrefs"
    val api = RetrofitClient.api
    private val viewModel: NotificationViewModel by viewModels()
    private val client = OkHttpClient()
    // API dinleme fonksiyonları
    private val pollingRunnable = object : Runnable {
        // Called directly from onCreate, not posted to a handler, so it runs once on the main
        // thread per activity creation. It gives the ViewModel the application context before the
        // first fetch.
        override fun run() {
            // The hasContext guard keeps initContext from running again when the runnable and the
            // receiver both fire.
            if (!viewModel.hasContext()) {
                viewModel.initContext(applicationContext)
            }
            viewModel.fetchNotificationsSafe()
        }
    }

    /**
     * Registered in onCreate as not exported, so only broadcasts from this app with action
     * "NEW_NOTIFICATION" reach it. Each one triggers a refetch instead of carrying data itself.
     */
    private val notificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null context only skips the context setup; the fetch below still runs.
            context?.let {
                if (!viewModel.hasContext()) {
                    viewModel.initContext(it.applicationContext)
                }
            }
            viewModel.fetchNotificationsSafe()
        }


    }
    private val seenIds = mutableSetOf<Int>()
    // QR scanner result
    fun handleQrResult(raw: String) {
        val token = if (raw.contains("token=")) {
            raw.substringAfter("token=").trim()
        } else {
            raw.trim()
        }

        // Güvenlik için basit bir kontrol (GUID/uuid gibi görünüyor mu?)
        if (!token.matches(Regex("^[a-fA-F0-9\\-]{32,36}$"))) {
            // Reached when the token is not 32 to 36 characters of hex digits and hyphens. A
            // hyphenated 36-character UUID or a 32-character bare hex string passes; any other
            // character or length stops here.
            Toast.makeText(this, "Geçersiz QR", Toast.LENGTH_SHORT).show()
            return
        }

        sendPairRequest(token)
    }

    fun sendPairRequest(token: String) {

        // The pairing request is built only inside the success listener, after the device's FCM
        // token arrives. If that lookup fails, nothing is sent and no message is shown.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { fcmToken ->
            val deviceName = DeviceUtil.getDeviceName()
            val deviceId = DeviceUtil.getDeviceId(this)
            // Fields in order: the scanned pairing token, the FCM push token, the fixed platform
            // "android", then the device name and id from DeviceUtil.
            val req = PairRequest(token, fcmToken, "android",deviceName,deviceId)

            // lifecycleScope ties the network call to this activity, so it is cancelled if the
            // activity is destroyed before the response arrives.
            lifecycleScope.launch {
                try {
                    val resp = api.pairDevice(req)
                    if (resp.isSuccessful) {
                        val result = resp.body()
                        // Pairing counts only when the HTTP status is successful and the body's
                        // success flag is true. A null body or success=false falls to the else
                        // branch.
                        if (result?.success == true) {
                            // Oturum bilgisini kaydet
                            saveLoginState(
                                result.userId,
                                result.userName,
                                result.photoBase64,
                                result.title
                            )
                            Toast.makeText(this@MainActivity, result?.toString() ?: "Body null", Toast.LENGTH_LONG)
                                .show()
                            // Recreating reruns onCreate, which rereads "paired" and switches from
                            // the QR screen to the notification list.
                            recreate()
                        } else {
                            Toast.makeText(
                                this@MainActivity,
                                "Hata oluştu",
                                Toast.LENGTH_LONG
                            ).show()
                            Log.e(
                                "PAIRTEST",
                                result?.toString() ?: "boş geldi"
                            )
                        }


                    } else {
                        // API'den gelen hata gövdesi okunur
                        val errorMessage = resp.errorBody()?.string()
                        // The raw error body text, when present, is shown to the user as-is.
                        Toast.makeText(this@MainActivity, errorMessage ?: "API hata", Toast.LENGTH_LONG).show()
                        Log.e("PAIRTEST", resp.toString())
                    }

                } catch (e: Exception) {
                    // Catches network and conversion failures from pairDevice, so a failed request
                    // shows a toast instead of crashing the coroutine.
                    Toast.makeText(this@MainActivity, e.message ?: "Bilinmeyen hata", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
    /**
     * userId is stored under "clientId", the key the list's double-click handler reads later.
     * apply() writes to disk in the background but updates the in-memory preferences at once, so
     * the recreate below already sees paired=true.
     */
    fun saveLoginState(userId: Int, userName: String, photoBase64: String?, title: String?) {
        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        prefs.edit()
            .putBoolean("paired", true)
            .putInt("clientId", userId)
            .putString("userName", userName)
            .putString("photoBase64", photoBase64)
            .putString("title", title)
            .apply()

        // Ekranı Compose üzerinden güncelle
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        FirebaseMessaging.getInstance()
            .subscribeToTopic("eosystem")
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d("FCM", "Subscribed to eosystem topic")
                } else {
                    Log.e("FCM", "Topic subscription failed")
                }
            }

        enableEdgeToEdge()
        // Registered before any UI is built and unregistered in onDestroy. That pairing keeps the
        // receiver from outliving the activity.
        registerReceiver(notificationReceiver, IntentFilter("NEW_NOTIFICATION"), RECEIVER_NOT_EXPORTED)
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if(task.isSuccessful) {
                val token = task.result
            }
        }
        // SharedPreferences'den login durumunu oku
        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        // Read once per onCreate and not observed, so a change to the flag takes effect only after
        // the activity is recreated.
        val isPaired = prefs.getBoolean("paired", false)
        viewModel.checkVersion(this)
        pollingRunnable.run()

        setContent {
            EOSystemMobileTheme {
                val notifications by viewModel.notifications.collectAsState()
                val isLoading by viewModel.isLoading.collectAsState()
                val secureUrl by viewModel.secureUrl.collectAsState()
                val context = LocalContext.current
                // Same preferences file as saveLoginState, read here to get the clientId when a
                // notification is opened.
                val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                // Versiyon kontrol
                val appVersion by viewModel.appVersion.collectAsState()
                // Güncelleme diyaloğu yalnızca bir kez gösterilir
                var isUpdateHandled by remember { mutableStateOf(false) }
                // Reruns whenever appVersion changes. isUpdateHandled is remembered, so at most
                // one dialog appears per composition. For example, installed code 5 against server
                // code 7 shows the dialog, while server code 5 shows nothing.
                LaunchedEffect(appVersion) {
                    appVersion?.let { versionInfo ->
                        if (isUpdateHandled) return@LaunchedEffect
                        val currentVersionCode = BuildConfig.VERSION_CODE
                        if (currentVersionCode < versionInfo.versionCode) {
                            isUpdateHandled = true
                            showUpdateDialog(context, versionInfo.apkUrl, versionInfo.forceUpdate)
                        }
                    }
                }
                // A null or blank URL is ignored. Otherwise WebActivity is started with the URL as
                // the "url" extra, and clearUrl is called in finally whether or not the start
                // succeeded.
                LaunchedEffect(secureUrl) {
                    val url = secureUrl ?: return@LaunchedEffect
                    if (url.isNotBlank()) {
                        try {
                            // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity
                            // from a non-Activity context; this cast decides whether the flag is
                            // needed.
                            val activity = context as? Activity

                            val intent = Intent(context, WebActivity::class.java).apply {
                                putExtra("url", url)

                                // Activity yoksa yeni task aç
                                if (activity == null) {
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                            }

                            context.startActivity(intent)
                        } catch (e: Exception) {
                            Log.e("OPEN_URL", "Hata: ${e.message}")
                        }finally {
                            // İşlem tamamlandıktan sonra secureUrl temizlenir
                            viewModel.clearUrl()
                        }
                    }


                }
                val isDownloading by viewModel.isDownloading.collectAsState()
                val downloadProgress by viewModel.downloadProgress.collectAsState()
                val hasRealProgress by viewModel.hasRealProgress.collectAsState()

                // Paired users see the list; everyone else sees the QR login screen, whose scan
                // and manual-entry paths both end in handleQrResult.
                if (isPaired) {
                    // Paired ise normal giriş ekranı


                    NotificationList(
                        notifications = notifications,
                        viewModel = viewModel,
                        onDoubleClick = { n ->
                            val clientId = prefs.getInt("clientId", 0)
                            if (n.kod == 0) {
                                // Only notifications with kod == 0 react to a double click: they
                                // are marked read and a secure URL is requested for that id and
                                // the stored clientId (0 if none was saved).
                                viewModel.markAsRead(n.id)
                                viewModel.getSecureUrl(n.id,clientId)
                            }
                        },
                        onRemove = { n ->
                            viewModel.markAsRead(n.id)
                            viewModel.removeItem(n)
                        },
                        onRefresh={
                            viewModel.fetchNotificationsSafe()
                        }
                    )

                } else {
                        QrLoginScreen(
                            onScanClick = { startQrScan() },
                            onManualSubmit = { code -> handleQrResult(code) }
                        )
                    }

                // UI
                if (isLoading) {
                    // A dimmed full-screen spinner shown while isLoading is true, composed after
                    // the main content.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.3f)),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                }


                // indirme olduğunda
                if (isDownloading) {
                    // Shown while the ViewModel downloads an update APK, with a darker backdrop
                    // than the loading overlay.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .pointerInput(Unit) { } // tüm dokunmayı engeller
                            .background(Color.Black.copy(alpha = 0.7f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // downloadProgress is a 0–100 percentage and the bar takes a 0–1
                            // fraction, so 45 becomes 0.45.
                            if (hasRealProgress) {
                                // progress belli ise progress bar kullan
                                LinearProgressIndicator(
                                    progress = downloadProgress / 100f,
                                    modifier = Modifier.height(12.dp)
                                )
                                Text("İndiriliyor... %$downloadProgress", color = Color.Yellow)
                            } else {
                                // progress belli değilse spinner + yüzde
                                CircularProgressIndicator()
                                // Used when the total size is unknown: an indeterminate spinner
                                // with the percentage text in red instead of yellow.
                                Text("İndiriliyor... %$downloadProgress", color = Color.Red)
                            }
                        }
                    }
                }
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(notificationReceiver)
    }

    fun startQrScan() {
        val intent = Intent(this, CaptureActivity::class.java)
        // Request code 1001 is the value onActivityResult checks to route the scanned text into
        // handleQrResult.
        startActivityForResult(intent, 1001)
    }

    fun showUpdateDialog(context: Context, apkUrl: String, force: Boolean) {
        // With force true the dialog cannot be dismissed and has no "later" button, so "Güncelle",
        // which starts downloadApk, is the only way out.
        val builder = AlertDialog.Builder(context)
            .setTitle("Güncelleme Var")
            .setMessage("Yeni sürüm mevcut. Güncellemek ister misiniz?")
            .setCancelable(!force)
            .setPositiveButton("Güncelle") { _, _ ->
                viewModel.downloadApk(context,apkUrl)
            }

        if (!force) {
            builder.setNegativeButton("Daha Sonra", null)
        }

        builder.show()
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            // The scanner returns its text in the "SCAN_RESULT" extra. A cancelled scan, another
            // request code or a missing extra leaves the pairing flow untouched.
            val scanResult = data?.getStringExtra("SCAN_RESULT")
            scanResult?.let {
                handleQrResult(it)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


}
