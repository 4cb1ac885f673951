/*
 * Card of one subscription: station, direction, window and days, a switch for enabled, and edit
 * and delete actions that hand on to the caller.
 */
package rs.mivivo.obavestenja

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun SubscriptionCard(sub: Subscription, onToggle: (Boolean) -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(16.dp, 16.dp, 16.dp, 0.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(sub.station.label, style = MaterialTheme.typography.titleMedium)
                Text(sub.direction.label)
                Text("${hhmm(sub.startMin)}–${hhmm(sub.endMin)}")
                // Subscription.days holds DayOfWeek values, Monday = 1.
                Text(if (sub.everyDay) "Svaki dan" else sub.days.sorted().joinToString(", ") { DAY_LABELS[it - 1] })
            }
            Switch(sub.enabled, onToggle)
        }
        Row(Modifier.padding(horizontal = 8.dp)) {
            TextButton(onClick = onEdit) { Text("Izmeni") }
            TextButton(onClick = onDelete) { Text("Obriši") }
        }
    }
}
