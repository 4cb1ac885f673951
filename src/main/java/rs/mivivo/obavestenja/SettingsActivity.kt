/*
 * Settings: the check interval (Store.intervalMin), which re-arms the check alarm when changed,
 * and a manual update check with its busy state, message and the offer's download.
 */
package rs.mivivo.obavestenja

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class SettingsActivity : ComponentActivity() {
    private val updates: UpdateModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = Store(this)
        setContent {
            MaterialTheme {
                Scaffold(topBar = { BackBar("Podešavanja") }) { padding ->
                    Column(Modifier.padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        var interval by remember { mutableIntStateOf(store.intervalMin) }
                        Text("Provera tokom prozora na svakih", style = MaterialTheme.typography.titleMedium)
                        listOf(5, 10, 15, 30, 60).forEach { min ->
                            Row(
                                Modifier.selectable(interval == min) {
                                    interval = min
                                    store.intervalMin = min
                                    Scheduler.schedule(this@SettingsActivity)
                                },
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                RadioButton(interval == min, null)
                                Text("$min min")
                            }
                        }
                        HorizontalDivider()
                        Text("Ažuriranja", style = MaterialTheme.typography.titleMedium)
                        Button(onClick = { updates.check(this@SettingsActivity, true) }, enabled = !updates.busy) {
                            Text(if (updates.busy) "Proveravam…" else "Proveri ažuriranja")
                        }
                        updates.message?.let { Text(it) }
                        updates.offer?.let { offer ->
                            Button(onClick = { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(offer.url))) }) {
                                Text("Preuzmi ${offer.name}")
                            }
                        }
                    }
                }
            }
        }
    }
}
