/*
 * Holds the state behind a notification screen: pending notifications fetched with OkHttp, a
 * secure link and per-log approval lists fetched through the Retrofit api, app version info and
 * APK download progress. Each piece lives in a MutableStateFlow that the UI collects. initContext
 * must run before fetchNotifications or before any getSecureUrl error, because both use
 * appContext; fetchNotificationsSafe and hasContext exist to check that. The update path runs
 * checkVersion, then either publishes appVersion or calls downloadApk, which enqueues the file
 * with DownloadManager and starts trackProgress to poll isDownloading and downloadProgress every
 * 500 ms.
 */
package com.example.eosystemmobile.util

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.eosystemmobile.AppVersionResponse
import com.example.eosystemmobile.BuildConfig
import com.example.eosystemmobile.NotificationItem
import com.example.eosystemmobile.OnayListItem
import com.example.eosystemmobile.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import java.io.IOException

class NotificationViewModel : ViewModel() {

    /**
     * Reading this before initContext throws UninitializedPropertyAccessException.
     * fetchNotifications reads the client id from its SharedPreferences, and getSecureUrl shows
     * its error toast with it.
     */
    lateinit var appContext: Context




    private val _notifications = MutableStateFlow<List<NotificationItem>>(emptyList())
    val notifications: StateFlow<List<NotificationItem>> = _notifications

    private val _secureUrl = MutableStateFlow<String?>(null)
    val secureUrl: StateFlow<String?> = _secureUrl

    /**
     * Epoch millis of the last openSecureUrl call that was let through. It starts at 0, so the
     * first click always passes.
     */
    private var lastClickTime = 0L

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading
    private val _isRefreshing = MutableStateFlow(false)
    /**
     * Typed as MutableStateFlow, so holders of the view model can also write this flag.
     */
    val isRefreshing = _isRefreshing
    /**
     * A single client is reused for every fetchNotifications request.
     */
    private val client = OkHttpClient()

    private var isNavigating = false
    val isDownloading = MutableStateFlow(false)
    val downloadProgress = MutableStateFlow(0)
    /**
     * Becomes true only once the computed percentage reaches 1. For example, 5 MB of 600 MB gives
     * 0.83, which truncates to 0, so this stays false. The upstream is kept alive for 5 s after
     * the last collector leaves.
     */
    val hasRealProgress = downloadProgress
        .map { it > 0 }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            false
        )
    var downloadId: Long = -1L


    private val api = RetrofitClient.api


    private val _appVersion = MutableStateFlow<AppVersionResponse?>(null)
    val appVersion = _appVersion

    /**
     * Keyed by sourceLogId. Each entry holds the list returned by the latest loadOnayList call for
     * that id.
     */
    private val _onayMap = MutableStateFlow<Map<Long, List<OnayListItem>>>(emptyMap())
    val onayMap = _onayMap

    /**
     * The refresh flag is cleared on a network failure, on a non-success response, on a blank
     * body, after the parsed list is published, or when building or enqueuing the request throws.
     */
    fun fetchNotifications() {
        // This check runs before launching, so a call made while a fetch is in flight returns at
        // once instead of starting a second request.
        if (_isRefreshing.value) return

        viewModelScope.launch {
            _isRefreshing.value = true
            try {
                // A client id that was never stored reads as 0.
                val clientId = appContext
                    .getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)
                    .getInt("clientId", 0)

                val url = "${RetrofitClient.baseUrl}api/alerts/notifications/pending?ClientId=$clientId"

                val request = Request.Builder()
                    .url(url)
                    .addHeader("X-API-KEY", "YOUR_API_KEY")
                    .build()

                // enqueue returns immediately and the callbacks run on an OkHttp thread, so the
                // coroutine ends here and the surrounding try only sees errors raised before the
                // call is queued.
                client.newCall(request).enqueue(object : Callback {

                    override fun onFailure(call: Call, e: IOException) {
                        Log.e("API", "Hata", e)
                        _isRefreshing.value = false
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // use closes the response on every return path below.
                        response.use {

                            if (!response.isSuccessful) {
                                _isRefreshing.value = false
                                return
                            }

                            // The body can be read only once, so it is captured here as a string.
                            val data = response.body?.string()

                            if (data.isNullOrBlank()) {
                                _isRefreshing.value = false
                                return
                            }

                            // The body must be a top-level JSON array. getInt("id") throws when id
                            // is missing, while the opt calls fall back to an empty string or 0.
                            val json = JSONArray(data)
                            val list = mutableListOf<NotificationItem>()

                            for (i in 0 until json.length()) {
                                val obj = json.getJSONObject(i)

                                val id = obj.getInt("id")
                                val sourceLogId = obj.optLong("sourceLogId")

                                val title = obj.optString("title")
                                val talepEden = obj.optString("userName")
                                val unvan = obj.optString("unvan")
                                val message = obj.optString("message")
                                val logDate = obj.optString("logDate")
                                val kod = obj.optInt("kod", 0)
                                val talepEdenId = obj.optInt("talepEdenID")
                                val description = obj.optString("description")

                                val projeAdi = obj.optString("projeAdi")
                                val tanim = obj.optString("tanim")
                                val sirket = obj.optString("sirket")
                                val firmaAdi = obj.optString("firmaAdi")
                                val onayNo = obj.optInt("onayNo")
                                val tarih = obj.optString("tarih")
                                val formTuruAdi = obj.optString("formTuruAdi")
                                val formType = obj.optInt("formType")
                                val photo = obj.optString("userPhotoBase64")


                                // description is stored as status and tarih as createdAt, while
                                // logDate is kept in its own field.
                                list.add(
                                    NotificationItem(
                                        id = id,
                                        sourceLogId = sourceLogId,
                                        title = title,
                                        userName = talepEden,
                                        message = message,
                                        logDate = logDate,
                                        status = description,
                                        kod = kod,
                                        talepEdenID = talepEdenId,
                                        projeAdi = projeAdi,
                                        tanim = tanim,
                                        sirket = sirket,
                                        firmaAdi = firmaAdi,
                                        onayNo = onayNo,
                                        createdAt = tarih,
                                        formTuruAdi = formTuruAdi,
                                        userPhotoBase64 = photo,
                                        formType = formType,
                                        unvan = unvan
                                    )
                                )
                            }

                            // 🔥 UI UPDATE (MAIN THREAD)
                            viewModelScope.launch(Dispatchers.Main) {
                                // The parsed list replaces the previous one entirely rather than
                                // merging with it.
                                _notifications.value = list
                                _isRefreshing.value = false
                            }
                        }
                    }
                })

            } catch (e: Exception) {
                // The call was never enqueued, so no callback will clear the flag.
                _isRefreshing.value = false
                // The flag is cleared first so that later fetches are not blocked, and then the
                // exception propagates to viewModelScope.
                throw e
            }
        }
    }


    /**
     * isLoading is true only while the api call runs. On success the returned url is published. On
     * failure a long toast shows the message, which needs appContext to be initialized.
     */
    fun getSecureUrl(logId: Int, clientId: Int) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val response = RetrofitClient.api.getSecureUrl(logId, clientId)
                _secureUrl.value = response.url
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(appContext, e.message ?: "Bilinmeyen hata", Toast.LENGTH_LONG).show()
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Drops every item with this id. If nothing matches, an equal list is stored, so collectors
     * see no change.
     */
    fun removeFromList(id: Int) {
        _notifications.value = _notifications.value.filter { it.id != id }
    }

    /**
     * Resetting to null lets a later request for the same url register as a new value, because
     * StateFlow skips emissions equal to the current value.
     */
    fun clearUrl() {
        _secureUrl.value = null
        isNavigating = false
    }

    /**
     * The item is removed locally only after the server call returns without throwing. Failures
     * just print the stack trace and leave the list as it is.
     */
    fun markAsRead(id: Int) {
        viewModelScope.launch {
            try {
                RetrofitClient.api.markAsRead(id)
                removeFromList(id)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun initContext(context: Context) {
        appContext = context
    }

    /**
     * Does nothing at all when initContext has not run yet.
     */
    fun fetchNotificationsSafe() {
        if (!::appContext.isInitialized) return
        fetchNotifications()
    }

    fun hasContext(): Boolean {
        return ::appContext.isInitialized
    }


    /**
     * Same filtering as removeFromList, matched on the item's id.
     */
    fun removeItem(item: NotificationItem) {
        _notifications.value = _notifications.value.filter {
            it.id != item.id
        }
    }


    /**
     * Example: a click at t=1000 passes, a click at t=1300 is ignored because 300 < 500, and a
     * click at t=1600 passes because 600 ≥ 500. Ignored clicks do not move lastClickTime.
     */
    fun openSecureUrl(logId: Int, clientId: Int) {
        val now = System.currentTimeMillis()

        if (now - lastClickTime < 500) return // 🔥 500ms debounce

        lastClickTime = now

        getSecureUrl(logId, clientId)
    }

    /**
     * Publishes any response without comparing versions, unlike checkVersion.
     */
    fun checkAppVersion() {
        viewModelScope.launch {
            try {
                val res = RetrofitClient.api.getAppVersion()
                _appVersion.value = res
            } catch (e: Exception) {
                Log.e("UPDATE", "Version check error: ${e.message}")
            }
        }
    }

    /**
     * Saves to the public Downloads folder as eo.apk and stores the enqueue id under downloadId in
     * the "update" preferences. Progress is reset to 0 before polling starts, so hasRealProgress
     * falls back to false.
     */
    fun downloadApk(context: Context, url: String) {
        val request = DownloadManager.Request(Uri.parse(url)).apply {

            setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE
            )

            setAllowedOverMetered(true)
            setAllowedOverRoaming(true)

            setMimeType("application/vnd.android.package-archive")


            setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                "eo.apk"
            )

            addRequestHeader("User-Agent", "Android")
        }

        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        val id = dm.enqueue(request)

        context.getSharedPreferences("update", Context.MODE_PRIVATE)
            .edit()
            .putLong("downloadId", id)
            .apply()

        isDownloading.value = true
        downloadProgress.value = 0

        trackProgress(context, dm, id)
    }


    /**
     * Polls on Dispatchers.IO every 500 ms inside viewModelScope, so the loop stops when the view
     * model is cleared. Pending, running and paused statuses keep it looping. Only success,
     * failure or a missing row end it.
     */
    private fun trackProgress(
        context: Context,
        dm: DownloadManager,
        downloadId: Long
    ) {
        Log.e("TRACK", "STARTED")



        viewModelScope.launch(Dispatchers.IO) {

            var done = false

            while (!done) {
                val q = DownloadManager.Query().setFilterById(downloadId)
                val c = dm.query(q)

                if (c.moveToFirst()) {

                    val downloaded = c.getLong(
                        c.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR
                        )
                    )

                    val total = c.getLong(
                        c.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_TOTAL_SIZE_BYTES
                        )
                    )

                    val status = c.getInt(
                        c.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_STATUS
                        )
                    )

                    if (total > 0) {
                        // Example: 3,000,000 of 12,000,000 bytes gives 25. The result is
                        // truncated, not rounded. The total is not positive while the size is
                        // unknown, and in that case the last value is kept.
                        val p = ((downloaded * 100f) / total).toInt()
                        downloadProgress.value = p

                    }

                    // Forces 100 even if the total size never became known.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {

                        isDownloading.value = false
                        downloadProgress.value = 100
                        done = true

                    }

                    if (status == DownloadManager.STATUS_FAILED) {

                        val reason = c.getInt(
                            c.getColumnIndexOrThrow(
                                DownloadManager.COLUMN_REASON
                            )
                        )

                        Log.e("DOWNLOAD", "FAILED VM reason=$reason")

                        isDownloading.value = false
                        done = true
                    }
                } else {
                    // The download was cancelled or removed, so there is no row left to track.
                    isDownloading.value = false
                    done = true
                }

                // The cursor is closed on each pass before the delay, so every query opens a fresh
                // cursor.
                c.close()

                delay(500)
            }
        }
    }

    /**
     * Example: with current 5 and minVersion 6, the APK downloads and appVersion is not set. With
     * current 5, minVersion 4 and versionCode 7, only appVersion is published. At or above
     * versionCode, nothing happens.
     */
    fun checkVersion(context: Context) {
        viewModelScope.launch {
            try {
                val res = RetrofitClient.api.getAppVersion()

                val currentVersion = BuildConfig.VERSION_CODE

                if (currentVersion < res.minVersion) {
                    downloadApk(context, res.apkUrl)
                    return@launch
                }

                if (currentVersion < res.versionCode) {
                    _appVersion.value = res
                }

            } catch (e: Exception) {
                Log.e("UPDATE", "Version check error: ${e.message}")
            }
        }
    }


    /**
     * Copies the map and puts the new entry, so StateFlow sees a new instance and emits. Loading
     * the same id again overwrites its list. On error the map is left unchanged.
     */
    fun loadOnayList(sourceLogId: Long) {
        viewModelScope.launch {
            try {
                val res = RetrofitClient.api.getOnayList(sourceLogId)

                _onayMap.value = _onayMap.value.toMutableMap().apply {
                    put(sourceLogId, res)
                }

            } catch (e: Exception) {
                Log.e("API", " error: ${e.message}")
            }
        }
    }

}
