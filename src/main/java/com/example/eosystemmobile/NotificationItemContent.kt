/*
 * Renders one notification row in a lazy list and chooses a card from the item's kod and its
 * requester. Items with a nonzero kod become swipe-to-dismiss cards, and a swipe toward the start
 * calls onDelete. Items with kod zero show an approval-list card when the current client made the
 * request, or an approval card otherwise. The approval list comes from onayMap and is loaded
 * through the view model the first time it is needed. Both kod-zero cards open a URL through
 * openSecureUrl, using the stored client id.
 */
package com.example.eosystemmobile

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.DismissDirection
import androidx.compose.material.SwipeToDismiss
import androidx.compose.material.rememberDismissState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.example.eosystemmobile.util.NotificationViewModel

@Composable
fun LazyItemScope.NotificationItemContent(
    index: Int,
    items: List<NotificationItem>,
    statusMap: Map<Int, Int>,
    onDelete: (NotificationItem) -> Unit,
    prefs: SharedPreferences,
    viewModel: NotificationViewModel,
    onItemClick: (NotificationItem) -> Unit,
    onayMap: State<Map<Long, List<OnayListItem>>>
) {
    val item = items[index]
    val dismissState = rememberDismissState()

    // Code 7 shows red and 23 shows gray. Any other code, including a missing onayNo entry in
    // statusMap, uses orange.
    val statusColor = when (statusMap[item.onayNo]) {
        7 -> Color.Red
        23 -> Color.Gray
        else -> Color(0xFFDA744F)
    }

    if (item.kod != 0) {
        SwipeToDismiss(
            state = dismissState,
            directions = setOf(DismissDirection.EndToStart),
            background = {},
            dismissContent = {
                val onClick: (NotificationItem) -> Unit = remember(onItemClick, item) { { onItemClick(item) } }
                NotificationSimpleCard(item, onClick = onClick)
            }
        )

        // onDelete runs in an effect keyed on the item, so recompositions while the dismissed state
        // persists do not delete the same item again.
        if (
            dismissState.isDismissed(DismissDirection.EndToStart) &&
            item.kod != 0
        ) {
            LaunchedEffect(item.id) { onDelete(item) }
        }

    } else {
        val currentClientId = prefs.getInt("clientId", 0)
        if (item.talepEdenID == currentClientId) {
            // Loading is requested only while onayMap has no entry for this sourceLogId. The
            // effect is keyed on sourceLogId, so recomposition does not start it again, and once
            // loadOnayList fills the map this branch is skipped.
            if (onayMap.value[item.sourceLogId] == null) {
                LaunchedEffect(item.sourceLogId) {
                    viewModel.loadOnayList(item.sourceLogId)
                }
            }

            val onayList = onayMap.value[item.sourceLogId] ?: emptyList()
            val onShowFullList = remember(prefs, viewModel, item) {
                {
                    // The client id is read when the card is clicked, so a value stored after
                    // composition is still picked up.
                    val clientId = prefs.getInt("clientId", 0)
                    viewModel.openSecureUrl(item.id, clientId)
                }
            }

            OnaydakilerCard(
                item = item,
                onayList = onayList,
                onShowFullList = onShowFullList
            )

        } else {

            val onOpenEdevlet: (NotificationItem) -> Unit = remember(prefs, viewModel, item) {
                {
                    val clientId = prefs.getInt("clientId", 0)
                    viewModel.openSecureUrl(item.id, clientId)
                }
            }

            OnayCard(
                item = item,
                statusColor = statusColor,
                onOpenEdevlet = onOpenEdevlet
            )
        }
    }
}
