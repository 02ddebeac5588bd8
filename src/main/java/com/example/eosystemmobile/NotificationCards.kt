/*
 * Draws a notification as one of three Compose cards: a plain card that reports a click, a card
 * listing the approvers of the user's own request, and an approval card with a status dot and a
 * button. All three reuse the private NotificationDetails body and hold no state of their own.
 * Every action goes back to the caller through the lambdas passed in, with the item itself
 * wherever the lambda takes one.
 */
package com.example.eosystemmobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A notification that needs no answer; swiping it away marks it as read. */
@Composable
fun NotificationSimpleCard(item: NotificationItem, onClick: (NotificationItem) -> Unit) {
    // padding comes before clickable in the chain, so taps on the 8 dp margin around the card do
    // nothing; only the card itself calls onClick, and it passes the whole item.
    Card(
        Modifier
            .fillMaxWidth()
            .padding(8.dp)
            .clickable { onClick(item) }
    ) {
        NotificationDetails(item)
    }
}

/** The user's own request, with the approvers it has been sent to. */
@Composable
fun OnaydakilerCard(item: NotificationItem, onayList: List<OnayListItem>, onShowFullList: () -> Unit) {
    // This card has no click of its own; its only action is the full-list button.
    Card(Modifier.fillMaxWidth().padding(8.dp)) {
        NotificationDetails(item)
        Column(Modifier.padding(horizontal = 12.dp)) {
            Text("Onaydakiler", fontWeight = FontWeight.Bold)
            // Approvers appear in the order of onayList, each with a divider above it, so even the
            // first one is set off from the header; an empty list leaves only the header and the
            // button.
            onayList.forEach { onay ->
                HorizontalDivider()
                // Each row reads as sira, a dot, name, a dash and tarih; for example, sira 2 puts
                // "2. " in front of the name.
                Text("${onay.sira}. ${onay.name} - ${onay.tarih}")
                Text(onay.aciklama, style = MaterialTheme.typography.bodySmall)
            }
            // onShowFullList takes no argument, so the caller must already know which request this
            // card stands for.
            Button(onClick = onShowFullList, modifier = Modifier.padding(vertical = 8.dp)) {
                Text("Tüm Listeyi Gör")
            }
        }
    }
}

/** A request waiting for this user's approval, marked with the colour of its status. */
@Composable
fun OnayCard(item: NotificationItem, statusColor: Color, onOpenEdevlet: (NotificationItem) -> Unit) {
    Card(Modifier.fillMaxWidth().padding(8.dp)) {
        Row(Modifier.padding(start = 12.dp, top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // A 12 dp box with a CircleShape background draws the filled status dot in
            // statusColor.
            Box(Modifier.size(12.dp).background(statusColor, CircleShape))
            Spacer(Modifier.width(8.dp))
            // The form name is shown here in the status colour, and again as the "Form:" line of
            // the details below.
            Text(item.formTuruAdi.orEmpty(), color = statusColor, fontWeight = FontWeight.Bold)
        }
        NotificationDetails(item)
        // The click hands this card's own item to the caller.
        Button(onClick = { onOpenEdevlet(item) }, modifier = Modifier.padding(12.dp)) {
            Text("Onaya Git")
        }
    }
}

/**
 * Shared body of all three cards; fields read through orEmpty show a null as empty text, and the
 * message comes last with no label.
 */
@Composable
private fun NotificationDetails(item: NotificationItem) {
    Column(Modifier.padding(12.dp)) {
        Text(item.title.orEmpty(), style = MaterialTheme.typography.titleMedium)
        Text("Talep eden: ${item.userName.orEmpty()} (${item.unvan})")
        Text("Proje: ${item.projeAdi.orEmpty()}")
        Text("Form: ${item.formTuruAdi.orEmpty()}")
        Text("Tarih: ${item.createdAt.orEmpty()}")
        Text(item.message.orEmpty())
    }
}
