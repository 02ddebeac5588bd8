/*
 * Shows the notifications in a lazy column under a pull-to-refresh box, and calls onRefresh both
 * on a pull and on each ON_RESUME. isRefreshing and onayMap are StateFlows of
 * NotificationViewModel. The spinner stays while isRefreshing is true, so the view model has to
 * clear it. NotificationItemContent draws each row from the full list and the row's index.
 */
package com.example.eosystemmobile

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.eosystemmobile.util.NotificationViewModel

/**
 * The pending notifications, refreshed by pulling the list down and whenever the screen resumes.
 */
@Composable
fun NotificationList(
    notifications: List<NotificationItem>,
    viewModel: NotificationViewModel,
    onDoubleClick: (NotificationItem) -> Unit,
    onRemove: (NotificationItem) -> Unit,
    onRefresh: () -> Unit
) {
    val context = LocalContext.current
    // Remembered per context, so the preferences are looked up once rather than on every
    // recomposition.
    val prefs = remember(context) { context.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE) }
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    val onayMap = viewModel.onayMap.collectAsState()
    val pullRefreshState = rememberPullRefreshState(isRefreshing, onRefresh)

    // A notification with a non-zero kod tells the status of the approval with its onayNo.
    val statusMap = remember(notifications) {
        // For example, entries (onayNo 3001, kod 23) and (onayNo 3002, kod 0) give {3001=23}. If
        // two entries share an onayNo, the later one wins. The map is rebuilt only when the
        // notifications list changes.
        notifications.filter { it.kod != 0 }.associate { it.onayNo to it.kod }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Lets the long-lived observer below call the newest onRefresh rather than the one from the
    // first composition.
    val currentOnRefresh by rememberUpdatedState(onRefresh)
    // Keyed on the owner, so a different owner restarts the effect and registers a fresh observer.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) currentOnRefresh()
        }
        // addObserver replays events up to the lifecycle's current state, so a screen that is
        // already resumed gets ON_RESUME, and with it a refresh, at once.
        lifecycleOwner.lifecycle.addObserver(observer)
        OnDisposeObserverRemover(lifecycleOwner, observer)
    }

    Box(Modifier.fillMaxSize().pullRefresh(pullRefreshState)) {
        LazyColumn(Modifier.fillMaxSize()) {
            // Rows are keyed through { it.id }. Compose needs keys to be unique within one list,
            // so two notifications with the same id cannot be shown together.
            items(
                count = notifications.size,
                key = ItemsKeyGetter({ it.id }, notifications),
                contentType = ItemsContentTypeGetter(ItemsDefaultKey, notifications)
            ) { index ->
                NotificationItemContent(
                    index = index,
                    items = notifications,
                    statusMap = statusMap,
                    onDelete = onRemove,
                    prefs = prefs,
                    viewModel = viewModel,
                    onItemClick = onDoubleClick,
                    onayMap = onayMap
                )
            }
        }
        PullRefreshIndicator(isRefreshing, pullRefreshState, Modifier.align(Alignment.TopCenter))
    }
}
